/*
 * Wraps a JSON-over-HTTP backend as the app's repository: each public suspend method names an
 * action, fills a JSON body through a builder lambda, sends it with post and maps the JSON reply
 * into app models. post moves the network work onto the IO dispatcher and delegates sending to
 * PostRequest, passing this repository along. The private helpers (str, intOf, flag, epoch,
 * toOrder, session, planList, subSnapshot) are shared by every mapper. They accept loosely typed
 * server values and fall back to defaults so that absent fields do not fail. The Gson instance and
 * the OkHttpClient are created once per repository and reused by all calls.
 */
package ru.garreria.vizmi.data.repo

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import ru.garreria.vizmi.AppConfig
import ru.garreria.vizmi.VizmiLog
import ru.garreria.vizmi.data.model.AdminOrder
import ru.garreria.vizmi.data.model.AdminSnapshot
import ru.garreria.vizmi.data.model.AdminUser
import ru.garreria.vizmi.data.model.CancelResult
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.data.model.DriverPlan
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.LocalPlaces
import ru.garreria.vizmi.data.model.OrderPrefs
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.Place
import ru.garreria.vizmi.data.model.RegisterPending
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.model.SubSnapshot
import ru.garreria.vizmi.data.model.TripRating
import ru.garreria.vizmi.data.model.UserRole
import java.util.concurrent.TimeUnit

/**
 * Holds no per-user state. Every call takes the auth token as an argument, so one instance can
 * serve any session. The only shared state is the Gson, media type and client fields.
 */
class HttpRepository : VizmiRepository {
    /**
     * Single Gson instance, used for both directions: converting reply arrays into JsonObject
     * lists and turning GeoPointDto values into JSON trees. It is internal, so code in the same
     * module can reuse it.
     */
    internal val gson = Gson()
    /**
     * Media type for JSON request bodies with an explicit UTF-8 charset. It is internal, like the
     * client, so request-building code outside this class can reach it.
     */
    internal val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Connect and read each time out after 8 seconds. callTimeout caps the whole call at 10
     * seconds, so a slow connect followed by a slow read fails at 10 seconds rather than 16.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    override suspend fun register(
        name: String,
        phone: String,
        email: String,
        password: String,
        canPassenger: Boolean,
        canDriver: Boolean,
        plate: String,
        carDescription: String,
    ): RegisterPending {
        // The register action is sent without a token, since no session exists yet; both role
        // flags go as JSON booleans.
        val r = post("register") {
            addProperty("name", name)
            addProperty("phone", phone)
            addProperty("email", email)
            addProperty("password", password)
            addProperty("is_passenger", canPassenger)
            addProperty("is_driver", canDriver)
            addProperty("plate", plate)
            addProperty("car_description", carDescription)
        }
        // The email for the pending step is taken from the reply when the server asks for
        // verification, otherwise from the argument.
        return if (r.get("needs_verify")?.asBoolean == true) {
            // When needs_verify is true, the reply must carry an email string, because asString on
            // a missing field fails here.
            RegisterPending(email = r.get("email").asString, phone = phone)
        } else RegisterPending(email = email, phone = phone)
    }

    /**
     * Completes the registration flow begun by register: no token is sent, and the reply is mapped
     * by session into a full Session, token included.
     */
    override suspend fun verifyEmail(email: String, code: String): Session =
        session(post("verify_email") {
            addProperty("email", email)
            addProperty("code", code)
        })

    /**
     * The single login field is sent as given. The reply must contain user and token in the shape
     * session expects.
     */
    override suspend fun login(login: String, password: String): Session =
        session(post("login") {
            addProperty("login", login)
            addProperty("password", password)
        })

    override suspend fun setRole(token: String, role: UserRole, plate: String): Session =
        session(post("set_role", token) {
            // The role travels as the enum constant's name. session later reads it back with
            // UserRole.valueOf, so both sides must use the same spelling.
            addProperty("role", role.name)
            addProperty("plate", plate)
        })

    /**
     * Sends the driver's position and online state, and reads the subscription status from the
     * same reply. A periodic ping therefore keeps the paid state fresh without a separate request.
     */
    override suspend fun pingDriver(
        token: String,
        lat: Double,
        lng: Double,
        online: Boolean,
    ): SubSnapshot = subSnapshot(
        post("ping_driver", token) {
            addProperty("lat", lat)
            addProperty("lng", lng)
            addProperty("online", online)
        },
    )

    /**
     * Replaces all car fields at once, and the server's reply becomes the new Session. Callers
     * should therefore adopt the returned Session rather than patch the old one.
     */
    override suspend fun updateCar(
        token: String,
        plate: String,
        description: String,
        body: String,
        seats: Int,
        childSeats: Int,
        carClass: String,
    ): Session =
        session(post("update_car", token) {
            addProperty("plate", plate)
            addProperty("car_description", description)
            addProperty("car_body", body)
            addProperty("car_seats", seats)
            addProperty("car_child_seats", childSeats)
            addProperty("car_class", carClass)
        })

    override suspend fun updateProfile(token: String, name: String, phone: String, email: String): Session =
        session(post("update_profile", token) {
            addProperty("name", name)
            addProperty("phone", phone)
            addProperty("email", email)
        })

    /**
     * The reply body is ignored: the method returns once post returns, so any rejection can only
     * come out of post itself.
     */
    override suspend fun changePassword(token: String, oldPassword: String, newPassword: String) {
        post("change_password", token) {
            addProperty("old_password", oldPassword)
            addProperty("new_password", newPassword)
        }
    }

    override suspend fun deleteAccount(token: String, password: String) {
        post("delete_account", token) { addProperty("password", password) }
    }

    /**
     * Missing optional car fields get the same defaults as in session: sedan, 4 seats, 0 child
     * seats, economy. A JSON-null rating becomes null rather than 0. The fields user_id, name, lat
     * and lng are required for each driver.
     */
    override suspend fun nearbyDrivers(token: String, lat: Double, lng: Double): List<DriverPin> {
        val r = post("nearby_drivers", token) {
            addProperty("lat", lat)
            addProperty("lng", lng)
        }
        val type = object : TypeToken<List<JsonObject>>() {}.type
        // Gson.fromJson returns null when given a null element, so a reply without a drivers array
        // yields an empty list.
        val arr: List<JsonObject> = gson.fromJson(r.getAsJsonArray("drivers"), type) ?: emptyList()
        return arr.map { o ->
            DriverPin(
                userId = o.get("user_id").asLong,
                name = o.get("name").asString,
                plate = o.get("plate")?.asString ?: "",
                lat = o.get("lat").asDouble,
                lng = o.get("lng").asDouble,
                online = flag(o, "online"),
                busy = flag(o, "busy"),
                description = o.get("car_description")?.asString ?: "",
                body = o.get("car_body")?.asString ?: "sedan",
                seats = o.get("car_seats")?.asInt ?: 4,
                childSeats = o.get("car_child_seats")?.asInt ?: 0,
                carClass = o.get("car_class")?.asString ?: "economy",
                ratingAvg = o.get("rating_avg")?.takeIf { !it.isJsonNull }?.asFloat,
                ratingCount = o.get("rating_count")?.asInt ?: 0,
                avatarUrl = str(o, "avatar_photo"),
                carPhotoUrl = str(o, "car_photo"),
            )
        }
    }

    override suspend fun createOrder(token: String, from: GeoPointDto, to: GeoPointDto, wish: String, prefs: OrderPrefs): RideOrder =
        order(post("create_order", token) {
            // Both points are serialized from GeoPointDto with Gson, so the field names on the
            // wire follow that class's property names.
            add("from", gson.toJsonTree(from))
            add("to", gson.toJsonTree(to))
            addProperty("wish", wish)
            addProperty("want_body", prefs.body)
            addProperty("want_class", prefs.carClass)
            addProperty("want_seats", prefs.seats)
            addProperty("want_child", prefs.childSeats)
            // The fare is written twice, as want_fare and as fare. The same number reaches the
            // server under either key.
            addProperty("want_fare", prefs.fare)
            addProperty("fare", prefs.fare)
            // The log line runs inside the body builder, so it is written just before the request
            // is sent, each time an order is created.
            VizmiLog.i("http", "create_order fare=${prefs.fare} from=${from.lat},${from.lng} to=${to.lat},${to.lng}")
        }, "order")

    override suspend fun pendingOrders(token: String): List<RideOrder> {
        val r = post("pending_orders", token)
        val arr = r.getAsJsonArray("orders") ?: return emptyList()
        // Each element is parsed on its own inside runCatching. A malformed order is logged and
        // dropped, while the rest of the list is still returned.
        return arr.mapNotNull { el ->
            runCatching { toOrder(gson.fromJson(el, JsonObject::class.java)) }
                .onFailure { VizmiLog.i("http", "skip order: ${it.message}") }
                .getOrNull()
        }
    }

    /**
     * The plate is sent with the accept, and the updated order is read from the reply's order
     * object.
     */
    override suspend fun acceptOrder(token: String, orderId: Long, plate: String): RideOrder =
        order(post("accept_order", token) {
            addProperty("order_id", orderId)
            addProperty("plate", plate)
        }, "order")

    override suspend fun sendDelayNote(token: String, orderId: Long, note: String, fromPassenger: Boolean): RideOrder =
        order(post("trip_delay", token) {
            addProperty("order_id", orderId)
            addProperty("note", note)
            // The sender side is encoded as the literal passenger or driver. The same encoding is
            // used by requestCall.
            addProperty("from", if (fromPassenger) "passenger" else "driver")
        }, "order")

    override suspend fun requestCall(token: String, orderId: Long, phone: String?, fromPassenger: Boolean): RideOrder =
        order(post("call_request", token) {
            addProperty("order_id", orderId)
            // When phone is null, Gson's addProperty stores JSON null, so the key is still present
            // in the body.
            addProperty("phone", phone)
            addProperty("from", if (fromPassenger) "passenger" else "driver")
        }, "order")

    /**
     * The status is passed as free text, without checking it against OrderStatus.
     */
    override suspend fun updateOrder(token: String, orderId: Long, status: String): RideOrder =
        order(post("update_order", token) {
            addProperty("order_id", orderId)
            addProperty("status", status)
        }, "order")

    override suspend fun cancelOrder(token: String, orderId: Long): CancelResult {
        val r = post("cancel_order", token) { addProperty("order_id", orderId) }
        // Each count defaults to 0 when the server omits it, so a bare success reply gives a
        // result of all zeros.
        return CancelResult(
            feeRub = r.get("fee_rub")?.asInt ?: 0,
            fareRub = r.get("fare_rub")?.asInt ?: 0,
            cancelCount = r.get("cancel_count")?.asInt ?: 0,
            cancelToday = r.get("cancel_today")?.asInt ?: 0,
        )
    }

    /**
     * Uses the same cancel_order action as cancelOrder, with release set to true. Nothing is read
     * from the reply.
     */
    override suspend fun releaseOrder(token: String, orderId: Long) {
        post("cancel_order", token) {
            addProperty("order_id", orderId)
            addProperty("release", true)
        }
    }

    override suspend fun markNoShow(token: String, orderId: Long) {
        post("no_show", token) { addProperty("order_id", orderId) }
    }

    override suspend fun myActiveOrder(token: String): RideOrder? {
        val r = post("my_order", token)
        // Returns null both when order is absent and when it is JSON null or not an object. This
        // is how "no active order" is reported.
        val el = r.get("order") ?: return null
        if (!el.isJsonObject) return null
        return toOrder(el.asJsonObject)
    }

    override suspend fun tripHistory(token: String): List<RideOrder> {
        val r = post("trip_history", token)
        val arr = r.getAsJsonArray("orders") ?: return emptyList()
        // Unlike pendingOrders, there is no per-item catch here, so one bad element makes the
        // whole history call throw.
        return arr.map { toOrder(gson.fromJson(it, JsonObject::class.java)) }
    }

    /**
     * Same null rules as myActiveOrder, applied to the order still waiting for a rating.
     */
    override suspend fun unratedOrder(token: String): RideOrder? {
        val r = post("unrated_order", token)
        val el = r.get("order") ?: return null
        if (!el.isJsonObject) return null
        return toOrder(el.asJsonObject)
    }

    /**
     * Same null rules again, for the trip whose passenger still needs a rating.
     */
    override suspend fun unratedPassenger(token: String): RideOrder? {
        val r = post("unrated_passenger", token)
        val el = r.get("order") ?: return null
        if (!el.isJsonObject) return null
        return toOrder(el.asJsonObject)
    }

    override suspend fun rateOrder(token: String, orderId: Long, rating: TripRating, skip: Boolean): RideOrder =
        order(post("rate_order", token) {
            addProperty("order_id", orderId)
            addProperty("skip", skip)
            // The rating fields are sent only when not skipping.
            if (!skip) {
                addProperty("overall", rating.overall)
                addProperty("comfort", rating.comfort)
                addProperty("safety", rating.safety)
                addProperty("car_state", rating.carState)
                addProperty("car_clean", rating.carClean)
                addProperty("polite", rating.polite)
                addProperty("talk", rating.talk)
                addProperty("comment", rating.comment)
            }
        }, "order")

    override suspend fun ratePassenger(token: String, orderId: Long, stars: Int?, skip: Boolean): RideOrder =
        order(post("rate_passenger", token) {
            addProperty("order_id", orderId)
            addProperty("skip", skip)
            // Stars are omitted when skipping or when no value is given, so the server sees only
            // order_id and skip in those cases.
            if (!skip && stars != null) addProperty("stars", stars)
        }, "order")

    override suspend fun listPlaces(token: String): List<Place> {
        val r = post("list_places", token)
        // The bundled LocalPlaces.all list is used only when the places key is absent. An empty
        // array still yields an empty list.
        val arr = r.getAsJsonArray("places") ?: return LocalPlaces.all
        return arr.map {
            Place(
                id = it.asJsonObject.get("id").asLong,
                name = it.asJsonObject.get("name").asString,
                lat = it.asJsonObject.get("lat").asDouble,
                lng = it.asJsonObject.get("lng").asDouble,
            )
        }
    }

    override suspend fun sendSupport(token: String, body: String) {
        post("support_ticket", token) { addProperty("body", body) }
    }

    override suspend fun uploadPhoto(token: String, kind: String, jpeg: ByteArray): Session =
        session(post("upload_photo", token) {
            addProperty("kind", kind)
            // NO_WRAP keeps the Base64 text on one line, so the JSON string has no embedded
            // newlines. The body grows by about a third, so 300,000 JPEG bytes become 400,000
            // characters.
            addProperty("image_b64", Base64.encodeToString(jpeg, Base64.NO_WRAP))
        })

    override suspend fun driverPlans(token: String): Pair<List<DriverPlan>, SubSnapshot?> {
        val r = post("driver_plans", token)
        // Plans and subscription state come from the same reply object, so they always describe
        // one server snapshot.
        return planList(r) to subSnapshot(r)
    }

    override suspend fun adminUnlock(token: String, password: String) {
        post("admin_unlock", token) { addProperty("password", password) }
    }

    override suspend fun adminUsers(token: String): AdminSnapshot {
        // The admin_users reply is mapped into three parts: users, global flags and plans.
        val r = post("admin_users", token)
        val type = object : TypeToken<List<JsonObject>>() {}.type
        val arr: List<JsonObject> = gson.fromJson(r.getAsJsonArray("users"), type) ?: emptyList()
        return AdminSnapshot(
            users = arr.map { o ->
                AdminUser(
                    id = o.get("id")?.asLong ?: 0,
                    name = str(o, "name"),
                    email = str(o, "email"),
                    nick = str(o, "nick"),
                    role = str(o, "role"),
                    isDriver = flag(o, "is_driver"),
                    isPassenger = flag(o, "is_passenger"),
                    chatOk = flag(o, "chat_ok"),
                    isAdmin = flag(o, "is_admin"),
                    driverPaid = flag(o, "driver_paid"),
                    driverPlan = str(o, "driver_plan"),
                    paidUntilMs = epoch(o, "driver_paid_until_unix"),
                    subSource = str(o, "driver_sub_source"),
                )
            },
            debugEnded = flag(r, "debug_ended"),
            subRequired = if (r.has("sub_required")) flag(r, "sub_required") else true,
            plans = planList(r),
        )
    }

    override suspend fun adminSetSubRequired(token: String, required: Boolean): Boolean {
        val r = post("admin_set_flag", token) {
            addProperty("key", "driver_sub_required")
            addProperty("value", required)
        }
        // If the server does not echo the flag, the requested value is returned as the new state.
        return if (r.has("sub_required")) flag(r, "sub_required") else required
    }

    override suspend fun adminSetDebugEnded(token: String, ended: Boolean): Int {
        val r = post("admin_set_flag", token) {
            addProperty("key", "debug_ended")
            addProperty("value", ended)
        }
        // Reads the wiped count from the reply. A missing or non-primitive value gives 0.
        return r.get("wiped")?.takeIf { it != null && it.isJsonPrimitive }?.asInt ?: 0
    }

    override suspend fun adminSavePlans(token: String, plans: List<DriverPlan>): List<DriverPlan> {
        val r = post("admin_save_plans", token) {
            // Each plan is written field by field under snake_case keys. These mirror the keys
            // that planList reads, so a saved list round-trips.
            val arr = JsonArray()
            for (p in plans) {
                val o = JsonObject()
                o.addProperty("id", p.id)
                o.addProperty("name", p.name)
                o.addProperty("hours", p.hours)
                o.addProperty("term", p.term)
                o.addProperty("description", p.description)
                o.addProperty("price", p.price)
                o.addProperty("old_price", p.oldPrice)
                arr.add(o)
            }
            add("plans", arr)
        }
        // Returns the plans as the server stored them, after planList's filtering, rather than the
        // list that was sent.
        return planList(r)
    }

    override suspend fun adminUserSub(token: String, userId: Long, planId: String) {
        post("admin_user_sub", token) {
            addProperty("user_id", userId)
            addProperty("plan_id", planId)
        }
    }

    override suspend fun adminResetSubs(token: String) {
        // Sends no body fields beyond what post adds for the action and token.
        post("admin_reset_subs", token)
    }

    override suspend fun adminOrders(token: String): List<AdminOrder> {
        val r = post("admin_orders", token)
        val el = r.get("orders") ?: return emptyList()
        // Guards against orders being JSON null or some other non-array value, which would
        // otherwise break the list conversion.
        if (!el.isJsonArray) return emptyList()
        val type = object : TypeToken<List<JsonObject>>() {}.type
        val arr: List<JsonObject> = gson.fromJson(el, type) ?: emptyList()
        return arr.map { o ->
            AdminOrder(
                id = o.get("id")?.asLong ?: 0,
                status = str(o, "status"),
                from = str(o, "from"),
                to = str(o, "to"),
                fare = intOf(o, "fare"),
                passenger = str(o, "passenger"),
                passengerEmail = str(o, "passenger_email"),
                driver = str(o, "driver"),
                createdAt = str(o, "created_at"),
                live = flag(o, "live"),
            )
        }
    }

    override suspend fun adminDeleteOrder(token: String, orderId: Long) {
        post("admin_delete_order", token) { addProperty("order_id", orderId) }
    }

    override suspend fun adminDeleteUser(token: String, userId: Long) {
        post("admin_delete_user", token) { addProperty("user_id", userId) }
    }

    /**
     * The fields user.id, user.name, user.role and the top-level token are required and read
     * without defaults. valueOf throws on a role name it does not know. Every other field falls
     * back to an empty string, false, 0, the sedan, 4 or economy defaults, or true for
     * sub_required.
     */
    private fun session(r: JsonObject): Session {
        val u = r.getAsJsonObject("user")
        return Session(
            userId = u.get("id").asLong,
            token = r.get("token").asString,
            name = u.get("name").asString,
            phone = u.get("phone")?.asString ?: "",
            role = UserRole.valueOf(u.get("role").asString),
            plate = u.get("plate")?.asString ?: "",
            canPassenger = flag(u, "is_passenger"),
            canDriver = flag(u, "is_driver"),
            email = u.get("email")?.asString ?: "",
            carDescription = u.get("car_description")?.asString ?: "",
            carBody = u.get("car_body")?.asString ?: "sedan",
            carSeats = u.get("car_seats")?.asInt ?: 4,
            carChildSeats = u.get("car_child_seats")?.asInt ?: 0,
            carClass = u.get("car_class")?.asString ?: "economy",
            avatarUrl = str(u, "avatar_photo"),
            carPhotoUrl = str(u, "car_photo"),
            driverPaid = flag(u, "driver_paid"),
            driverPlan = str(u, "driver_plan"),
            driverPaidUntilMs = epoch(u, "driver_paid_until_unix"),
            subRequired = if (u.has("sub_required")) flag(u, "sub_required") else true,
            debugEnded = flag(u, "debug_ended"),
            subSource = str(u, "driver_sub_source"),
        )
    }

    // тарифы без id пропускаем, пустое имя заменяем на id
    private fun planList(r: JsonObject): List<DriverPlan> {
        // A reply without plans yields an empty list. For example, {"id":"week","name":""} becomes
        // a plan with name week, while an entry with a blank id is dropped.
        val arr = r.getAsJsonArray("plans") ?: return emptyList()
        val type = object : TypeToken<List<JsonObject>>() {}.type
        val raw: List<JsonObject> = gson.fromJson(arr, type) ?: emptyList()
        return raw.mapNotNull { o ->
            val id = str(o, "id").ifBlank { return@mapNotNull null }
            DriverPlan(
                id = id,
                name = str(o, "name").ifBlank { id },
                hours = intOf(o, "hours"),
                term = str(o, "term"),
                description = str(o, "description"),
                price = intOf(o, "price"),
                oldPrice = intOf(o, "old_price"),
            )
        }
    }

    // отсутствующее поле и JSON-null дают пустую строку
    private fun str(o: JsonObject, key: String): String =
        o.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun subSnapshot(r: JsonObject): SubSnapshot {
        // Subscription fields are read from a nested subscription object when one exists,
        // otherwise from the reply root. This lets both reply shapes work.
        val o = r.get("subscription")?.takeIf { it.isJsonObject }?.asJsonObject ?: r
        // Milliseconds, or 0 when the field is missing or not a plausible timestamp. A value of 0
        // never counts as a future date.
        val untilMs = epoch(o, "driver_paid_until_unix")
        return SubSnapshot(
            // «оплачено» — срок ещё не истёк или сервер прислал driver_paid
            paid = untilMs > System.currentTimeMillis() || flag(o, "driver_paid"),
            plan = str(o, "driver_plan"),
            untilMs = untilMs,
            source = str(o, "driver_sub_source"),
            debugEnded = when {
                // The root object's value wins over the nested one. When neither has the key,
                // debug_ended defaults to false and sub_required to true.
                r.has("debug_ended") -> flag(r, "debug_ended")
                o.has("debug_ended") -> flag(o, "debug_ended")
                else -> false
            },
            subRequired = when {
                r.has("sub_required") -> flag(r, "sub_required")
                o.has("sub_required") -> flag(o, "sub_required")
                else -> true
            },
        )
    }

    /**
     * Missing, null, object or array values give 0.
     */
    private fun intOf(o: JsonObject, key: String): Int {
        val el = o.get(key)?.takeIf { it != null && !it.isJsonNull } ?: return 0
        if (!el.isJsonPrimitive) return 0
        val p = el.asJsonPrimitive
        return when {
            p.isNumber -> p.asInt
            // Strings keep only their digits. For example, "1 200" gives 1200 and "-5" gives 5,
            // while text with no digits or more digits than Int holds gives 0.
            p.isString -> p.asString.filter { it.isDigit() }.toIntOrNull() ?: 0
            else -> 0
        }
    }

    // ── эпоха: сервер шлёт секунды или миллисекунды; всё, что не похоже на дату, = 0
    private fun epoch(o: JsonObject, key: String): Long {
        val el = o.get(key)?.takeIf { it != null && !it.isJsonNull } ?: return 0L
        if (!el.isJsonPrimitive) return 0L
        val p = el.asJsonPrimitive
        val raw = when {
            p.isNumber -> p.asDouble
            p.isString -> p.asString.toDoubleOrNull() ?: return 0L
            else -> return 0L
        }
        val ms = when {
            raw > 1e12 -> raw.toLong()          // уже мс
            raw > 1e9 -> (raw * 1000).toLong()  // секунды unix
            else -> 0L                          // не дата
        }
        return if (ms <= 0L) 0L else ms
    }

    // ── сервер шлёт флаг как boolean, число или строку ("1"/"true")
    private fun flag(o: JsonObject, key: String): Boolean {
        val el = o.get(key) ?: return false
        if (!el.isJsonPrimitive) return false
        val p = el.asJsonPrimitive
        return when {
            p.isBoolean -> p.asBoolean
            p.isNumber -> p.asInt != 0
            else -> p.asString == "1" || p.asString.equals("true", true)
        }
    }

    /**
     * Picks the nested order object under key, the shape used by every action that returns one
     * updated order.
     */
    private fun order(r: JsonObject, key: String): RideOrder =
        toOrder(r.getAsJsonObject(key))

    /**
     * The fields id and status drive the rest: id is required, and an unknown or malformed status
     * becomes PENDING instead of failing. Nullable driver fields stay null until a driver is
     * assigned.
     */
    private fun toOrder(o: JsonObject): RideOrder {
        // The driver's car is an optional nested object. When it is absent, all driverCar fields
        // fall back to an empty string or 0.
        val car = o.get("driver_car")?.takeIf { it.isJsonObject }?.asJsonObject
        val order = RideOrder(
            id = o.get("id").asLong,
            status = runCatching { OrderStatus.valueOf(o.get("status").asString) }.getOrDefault(OrderStatus.PENDING),
            passengerName = o.get("passenger_name")?.takeIf { !it.isJsonNull }?.asString ?: "",
            driverName = o.get("driver_name")?.takeIf { !it.isJsonNull }?.asString,
            driverPlate = o.get("driver_plate")?.takeIf { !it.isJsonNull }?.asString,
            driverId = o.get("driver_id")?.takeIf { !it.isJsonNull }?.asLong,
            from = toOrderPoint(o, "from"),
            to = toOrderPoint(o, "to"),
            createdAt = epoch(o, "created_at"),
            startedAt = epoch(o, "started_at"),
            finishedAt = epoch(o, "finished_at"),
            wish = str(o, "wish"),
            wantBody = str(o, "want_body"),
            wantClass = str(o, "want_class"),
            wantSeats = o.get("want_seats")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            wantChild = o.get("want_child")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            wantFare = intOf(o, "want_fare").takeIf { it > 0 }
                ?: intOf(o, "offered_fare").takeIf { it > 0 }
                ?: intOf(o, "fare"),
            cancelCount = o.get("cancel_count")?.asInt ?: 0,
            cancelToday = o.get("cancel_today")?.asInt ?: 0,
            passengerRatingAvg = o.get("passenger_rating_avg")?.takeIf { !it.isJsonNull }?.asFloat,
            passengerRatingCount = o.get("passenger_rating_count")?.asInt ?: 0,
            passengerRating = o.get("passenger_rating")?.takeIf { !it.isJsonNull }?.asInt,
            ratingOverall = o.get("rating_overall")?.takeIf { !it.isJsonNull }?.asInt,
            ratingComment = o.get("rating_comment")?.asString ?: "",
            ratingSkipped = flag(o, "rating_skipped"),
            delayNote = str(o, "delay_note"),
            paxNote = str(o, "pax_note"),
            delayNoteCount = o.get("delay_n")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            paxNoteCount = o.get("pax_n")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            delayNoteAt = epoch(o, "delay_at"),
            paxNoteAt = epoch(o, "pax_at"),
            delayClock = str(o, "delay_clock"),
            paxClock = str(o, "pax_clock"),
            callPhone = o.get("call_phone")?.asString ?: "",
            callFrom = o.get("call_from")?.asString ?: "",
            passengerAvatarUrl = str(o, "passenger_avatar"),
            driverAvatarUrl = str(o, "driver_avatar"),
            driverCarPhotoUrl = car?.let { str(it, "car_photo") } ?: "",
            driverCarDesc = car?.let { str(it, "car_description") } ?: "",
            driverCarBody = car?.let { str(it, "car_body") } ?: "",
            driverCarSeats = car?.get("car_seats")?.asInt ?: 0,
            driverCarChild = car?.get("car_child_seats")?.asInt ?: 0,
            driverCarClass = car?.let { str(it, "car_class") } ?: "",
            driverRatingAvg = o.get("driver_rating_avg")?.takeIf { !it.isJsonNull }?.asFloat,
            driverRatingCount = o.get("driver_rating_count")?.asInt ?: 0,
        )
        // After the order is built, wantFare is replaced with whatever offeredFare() returns for
        // the assembled order.
        return order.copy(wantFare = order.offeredFare())
    }

    /**
     * A missing or non-object point yields latitude 0.0, longitude 0.0 and an empty address,
     * rather than failing the whole order.
     */
    private fun toOrderPoint(o: JsonObject, key: String): GeoPointDto {
        val p = o.get(key)?.takeIf { it.isJsonObject }?.asJsonObject
        return GeoPointDto(
            lat = p?.get("lat")?.asDouble ?: 0.0,
            lng = p?.get("lng")?.asDouble ?: 0.0,
            address = p?.get("address")?.asString ?: "",
        )
    }

    /**
     * The token defaults to null for unauthenticated actions, and the body lambda defaults to
     * empty. The lambda is run with the request JsonObject as its receiver. The caller's coroutine
     * is suspended until the IO work finishes.
     */
    private suspend fun post(action: String, token: String? = null, body: JsonObject.() -> Unit = {}): JsonObject {
        // строим отправку и чтение — В IO, иначе NetworkOnMainThreadException на main
        return withContext(Dispatchers.IO) { PostRequest(body, token, action, this@HttpRepository).run() }
    }

    /**
     * Returns the error string from a JSON reply text. It gives an empty string when the text is
     * not JSON, has no error field, or the field cannot be read as a string.
     */
    internal fun parseError(text: String): String = runCatching {
        gson.fromJson(text, JsonObject::class.java).get("error")?.asString ?: ""
    }.getOrDefault("")
}
