// VizmiStubServer: an in-memory stand-in for the app's backend (<base>/api.php?action=...) and the
// OSRM router (<base>/route/v1/driving/...), for tests and local runs. NOT the real server: nothing
// is persisted, no mail is sent (codes are logged and readable through codeFor), nothing is paid.
// A driver's subscription is active while driver_paid_until is in the future (or when the admin
// turned driver_sub_required off); only admin_user_sub grants one.
// Cancel fee rule: 0 while the order is PENDING; once a driver is assigned, 10% of the fare
// (whole rubles, rounded down).
package ru.garreria.vizmi.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

class VizmiStubServer(private val adminPassword: String?) {
    private class ApiError(val status: Int, message: String) : Exception(message)

    private class Car(
        var plate: String = "", var description: String = "", var body: String = "sedan",
        var seats: Int = 4, var child: Int = 0, var cls: String = "economy", var photo: String = "",
    )

    private data class Sub(val plan: String = "", val until: Long = 0, val source: String = "")

    private class User(val id: Long, var email: String) {
        var name = ""
        var phone = ""
        var password = ""
        var verified = false
        var isPassenger = false
        var isDriver = false
        var role = "NONE"
        var avatar = ""
        val car = Car()
        var sub = Sub()
        var lat = 0.0
        var lng = 0.0
        var online = false
        var pingAt = 0L
        val driverStars = mutableListOf<Int>()
        val paxStars = mutableListOf<Int>()
        val cancels = mutableListOf<Long>()
    }

    private class Point(val lat: Double, val lng: Double, val address: String)

    private class Note(var text: String = "", var n: Int = 0, var at: Long = 0)

    private class Order(
        val id: Long, val passengerId: Long, val passengerName: String, val from: Point, val to: Point,
        val wish: String, val wantBody: String, val wantClass: String, val wantSeats: Int, val wantChild: Int,
        val fare: Int,
    ) {
        val createdAt = now()
        var status = "PENDING"
        var driverId: Long? = null
        var driverName: String? = null
        var driverPlate: String? = null
        var startedAt = 0L
        var finishedAt = 0L
        var passengerRating: Int? = null
        var ratingOverall: Int? = null
        var ratingComment = ""
        var ratingSkipped = false
        var scores = JsonObject()
        var delay = Note()
        var pax = Note()
        var callPhone = ""
        var callFrom = ""
        val open get() = status != "COMPLETED" && status != "CANCELLED"
        val onTrip get() = status == "ACCEPTED" || status == "ARRIVED" || status == "IN_TRIP"
        val beforeTrip get() = status == "ACCEPTED" || status == "ARRIVED"

        fun close(to: String) {
            status = to
            finishedAt = now()
        }

        // Back to the queue: no driver, no notes, no call request.
        fun release() {
            status = "PENDING"
            driverId = null
            driverName = null
            driverPlate = null
            delay = Note()
            pax = Note()
            callPhone = ""
            callFrom = ""
        }
    }

    private class Plan(
        val id: String, val name: String, val hours: Int, val term: String, val description: String,
        val price: Int, val oldPrice: Int,
    )

    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().create()
    private val random = SecureRandom()
    private val users = LinkedHashMap<Long, User>()
    private val tokens = HashMap<String, Long>()
    private val adminTokens = HashSet<String>()
    private val codes = HashMap<String, String>()
    private val orders = LinkedHashMap<Long, Order>()
    private val photos = HashMap<String, ByteArray>()
    private val tickets = mutableListOf<JsonObject>()
    private var plans = listOf(
        Plan("trial", "Пробные сутки", 24, "1 день", "Сутки работы на линии, чтобы попробовать сервис.", 0, 150),
        Plan("week", "Неделя", 168, "7 дней", "Семь дней работы на линии без ограничений.", 0, 500),
        Plan("month", "Месяц", 720, "30 дней", "Тридцать дней на линии — самый выгодный тариф.", 0, 1500),
    )
    private var subRequired = true
    private var debugEnded = false
    private var nextUserId = 1L
    private var nextOrderId = 1L
    private var nextPhotoId = 1L
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/"

    fun start(port: Int = 0): VizmiStubServer {
        check(server == null) { "already started" }
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "vizmi-stub").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/api.php") { ex -> safely(ex) { handleApi(ex) } }
        s.createContext("/photos/") { ex -> safely(ex) { handlePhoto(ex) } }
        // Unlike the real OSRM route service, which follows a road network, this stub draws an
        // L-shaped line through no roads at a fixed 40 km/h.
        s.createContext("/route/v1/driving/") { ex -> safely(ex) { handleRoute(ex) } }
        s.createContext("/") { ex -> safely(ex) { send(ex, 404, "text/plain", "not found".toByteArray()) } }
        s.executor = pool
        s.start()
        server = s
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun codeFor(email: String): String? = synchronized(lock) { codes[email.trim().lowercase()] }

    // ── HTTP ─────────────────────────────────────────────────────────────────────────────────────

    private fun safely(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            System.err.println("VizmiStub: ${ex.requestURI} failed: $e")
            runCatching { sendJson(ex, 500, obj("ok" to false, "error" to "Внутренняя ошибка сервера")) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun sendJson(ex: HttpExchange, code: Int, body: JsonObject) =
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun handleApi(ex: HttpExchange) {
        val action = ex.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("action=") }?.substringAfter('=').orEmpty()
        val reply = try {
            if (ex.requestMethod != "POST") fail("Только POST-запросы")
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val req = if (text.isBlank()) JsonObject() else {
                runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: fail("Неверный JSON")
            }
            val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            val token = req.str("token").ifBlank { bearer }.ifBlank { null }
            synchronized(lock) { dispatch(action, req, token) }
        } catch (e: ApiError) {
            return sendJson(ex, e.status, obj("ok" to false, "error" to e.message))
        }
        sendJson(ex, 200, reply)
    }

    private fun handlePhoto(ex: HttpExchange) {
        val bytes = synchronized(lock) { photos[ex.requestURI.path.removePrefix("/photos/").removeSuffix(".jpg")] }
        if (ex.requestMethod != "GET" || bytes == null) send(ex, 404, "text/plain", "not found".toByteArray())
        else send(ex, 200, "image/jpeg", bytes)
    }

    // OSRM stand-in: an L-shaped "road" (first along latitude, then along longitude), a point every
    // ≤150 m, exact ends, length ≤ ~1.42× the straight line, 40 km/h.
    private fun handleRoute(ex: HttpExchange) {
        val c = ex.requestURI.path.removePrefix("/route/v1/driving/").split(';')
            .map { p -> p.split(',').mapNotNull { it.trim().toDoubleOrNull() } }
        // The real OSRM route service accepts two or more coordinates. This stub refuses anything
        // but exactly two, answering InvalidQuery.
        if (c.size != 2 || c.any { it.size != 2 || it[0] !in -180.0..180.0 || it[1] !in -90.0..90.0 }) {
            return sendJson(ex, 400, obj("code" to "InvalidQuery", "message" to "Query string malformed"))
        }
        val (lng1, lat1) = c[0]
        val (lng2, lat2) = c[1]
        val pts = mutableListOf(lat1 to lng1)
        for ((toLat, toLng) in listOf(lat2 to lng1, lat2 to lng2)) {
            val (aLat, aLng) = pts.last()
            val n = max(1, ceil(haversineM(aLat, aLng, toLat, toLng) / 150.0).toInt())
            for (i in 1..n) pts += (aLat + (toLat - aLat) * i / n) to (aLng + (toLng - aLng) * i / n)
        }
        val line = pts.filterIndexed { i, p -> i == 0 || p != pts[i - 1] }.toMutableList()
        if (line.size < 2) line += lat2 to lng2
        val meters = line.zipWithNext { a, b -> haversineM(a.first, a.second, b.first, b.second) }.sum()
        // The real OSRM route service returns polyline-encoded geometry unless GeoJSON is
        // requested, and adds legs, weights and a waypoints array. This stub ignores every query
        // option and always answers GeoJSON [lng, lat] coordinates with only distance and
        // duration.
        val route = obj(
            "geometry" to obj("type" to "LineString", "coordinates" to line.map { listOf(it.second, it.first) }),
            "distance" to Math.round(meters * 10) / 10.0,
            "duration" to Math.round(meters / (40_000.0 / 3600.0) * 10) / 10.0,
        )
        sendJson(ex, 200, obj("code" to "Ok", "routes" to listOf(route)))
    }

    // ── API ──────────────────────────────────────────────────────────────────────────────────────

    private fun dispatch(action: String, req: JsonObject, token: String?): JsonObject {
        val me: User by lazy { caller(token) }
        if (action.startsWith("admin_") && action != "admin_unlock") {
            caller(token)
            if (token !in adminTokens) fail("Нет доступа")
        }
        return when (action) {
            "register" -> register(req)
            "verify_email" -> verifyEmail(req)
            "login" -> login(req)
            "set_role" -> session(me, token!!, ::setRole, req)
            "update_profile" -> session(me, token!!, ::updateProfile, req)
            "update_car" -> session(me, token!!, ::updateCar, req)
            "upload_photo" -> session(me, token!!, ::uploadPhoto, req)
            "change_password" -> changePassword(me, req)
            "delete_account" -> deleteAccount(me, req)
            "ping_driver" -> pingDriver(me, req)
            "nearby_drivers" -> nearbyDrivers(me, req)
            "list_places" -> ok("places" to PLACES.map { (id, name, lat, lng) ->
                obj("id" to id, "name" to name, "lat" to lat, "lng" to lng)
            })
            "create_order" -> createOrder(me, req)
            "pending_orders" -> pendingOrders(me)
            "accept_order" -> acceptOrder(me, req)
            "update_order" -> updateOrder(me, req)
            "cancel_order" -> cancelOrder(me, req)
            "no_show" -> noShow(me, req)
            "my_order" -> ok("order" to myOrder(me)?.let(::orderJson))
            "trip_delay" -> tripDelay(me, req)
            "call_request" -> callRequest(me, req)
            "trip_history" -> ok("orders" to orders.values.reversed()
                .filter { !it.open && (it.passengerId == me.id || it.driverId == me.id) }.map(::orderJson))
            "unrated_order" -> ok("order" to orders.values.lastOrNull {
                it.passengerId == me.id && it.status == "COMPLETED" && it.ratingOverall == null && !it.ratingSkipped
            }?.let(::orderJson))
            "unrated_passenger" -> ok("order" to orders.values.lastOrNull {
                it.driverId == me.id && it.status == "COMPLETED" && it.passengerRating == null
            }?.let(::orderJson))
            "rate_order" -> rateOrder(me, req)
            "rate_passenger" -> ratePassenger(me, req)
            "support_ticket" -> supportTicket(me, req)
            "driver_plans" -> ok(
                "plans" to plans.map(::planJson), "subscription" to subJson(me),
                "sub_required" to subRequired, "debug_ended" to debugEnded,
            )
            "admin_unlock" -> {
                caller(token)
                if (adminPassword == null || req.str("password") != adminPassword) fail("Неверный пароль")
                adminTokens += token!!
                ok()
            }
            "admin_users" -> adminUsers()
            "admin_orders" -> adminOrders()
            "admin_user_sub" -> adminUserSub(req)
            "admin_delete_user" -> adminDeleteUser(me, req)
            "admin_delete_order" -> ok("deleted" to (orders.remove(req.long("order_id")) ?: fail("Заказ не найден")).id)
            "admin_set_flag" -> adminSetFlag(req)
            "admin_reset_subs" -> ok("reset" to users.values.count { u -> (u.sub != Sub()).also { u.sub = Sub() } })
            "admin_save_plans" -> adminSavePlans(req)
            else -> fail("Неизвестное действие: $action")
        }
    }

    private fun register(req: JsonObject): JsonObject {
        val email = req.str("email").trim().lowercase()
        val name = req.str("name").trim()
        if (name.isBlank()) fail("Укажите имя")
        if (!EMAIL.matches(email)) fail("Некорректный e-mail")
        if (req.str("password").length < 6) fail("Пароль — не короче 6 символов")
        // An unverified account under the same e-mail is overwritten and gets a new code.
        val old = users.values.firstOrNull { it.email == email }
        if (old != null && old.verified) fail("Этот e-mail уже зарегистрирован")
        val u = old ?: User(nextUserId++, email).also { users[it.id] = it }
        u.name = name
        u.phone = req.str("phone").trim()
        u.password = req.str("password")
        u.isPassenger = req.bool("is_passenger")
        u.isDriver = req.bool("is_driver")
        u.car.plate = req.str("plate").trim()
        u.car.description = req.str("car_description").trim()
        val code = (1000 + random.nextInt(9000)).toString()
        codes[email] = code
        println("VizmiStub: code for $email = $code")
        return ok("needs_verify" to true, "email" to email)
    }

    private fun verifyEmail(req: JsonObject): JsonObject {
        val email = req.str("email").trim().lowercase()
        val u = users.values.firstOrNull { it.email == email } ?: fail("Пользователь не найден")
        if (codes[email] == null || req.str("code").trim() != codes[email]) fail("Неверный код подтверждения")
        u.verified = true
        return session(u, newToken(u))
    }

    private fun login(req: JsonObject): JsonObject {
        val login = req.str("login").trim()
        val digits = login.filter { it.isDigit() }
        val u = users.values.firstOrNull { it.email == login.lowercase() }
            ?: users.values.firstOrNull { digits.length >= 5 && it.phone.filter(Char::isDigit) == digits }
        if (u == null || u.password != req.str("password")) fail("Неверный логин или пароль")
        if (!u.verified) fail("E-mail не подтверждён: введите код из письма")
        return session(u, newToken(u))
    }

    private fun setRole(u: User, req: JsonObject) {
        when (val role = req.str("role")) {
            "DRIVER" -> {
                val plate = req.str("plate").trim().ifBlank { u.car.plate }
                if (plate.isBlank()) fail("Укажите госномер автомобиля")
                u.car.plate = plate
                u.isDriver = true
            }
            "PASSENGER" -> u.isPassenger = true
            "NONE" -> Unit
            else -> fail("Неизвестная роль: $role")
        }
        u.role = req.str("role")
        if (u.role != "DRIVER") u.online = false
    }

    private fun updateProfile(u: User, req: JsonObject) {
        val email = req.str("email").trim().lowercase()
        if (email.isNotBlank() && email != u.email) {
            if (!EMAIL.matches(email)) fail("Некорректный e-mail")
            if (users.values.any { it.email == email }) fail("Этот e-mail уже занят")
            codes.remove(u.email)?.let { codes[email] = it }
            u.email = email
        }
        req.str("name").trim().ifBlank { null }?.let { u.name = it }
        req.str("phone").trim().ifBlank { null }?.let { u.phone = it }
    }

    private fun updateCar(u: User, req: JsonObject) {
        req.str("plate").trim().ifBlank { null }?.let { u.car.plate = it }
        if (req.has("car_description")) u.car.description = req.str("car_description").trim()
        req.str("car_body").trim().ifBlank { null }?.let { u.car.body = it }
        req.int("car_seats").takeIf { it > 0 }?.let { u.car.seats = it }
        if (req.has("car_child_seats")) u.car.child = req.int("car_child_seats").coerceAtLeast(0)
        req.str("car_class").trim().ifBlank { null }?.let { u.car.cls = it }
    }

    private fun uploadPhoto(u: User, req: JsonObject) {
        val kind = req.str("kind")
        if (kind != "avatar" && kind != "car") fail("Неизвестный тип фото")
        val bytes = runCatching { Base64.getMimeDecoder().decode(req.str("image_b64")) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) fail("Не удалось прочитать фото")
        val id = "${u.id}_${nextPhotoId++}"
        photos[id] = bytes
        if (kind == "avatar") u.avatar = "photos/$id.jpg" else u.car.photo = "photos/$id.jpg"
    }

    private fun changePassword(u: User, req: JsonObject): JsonObject {
        if (req.str("old_password") != u.password) fail("Неверный текущий пароль")
        if (req.str("new_password").length < 6) fail("Новый пароль — не короче 6 символов")
        u.password = req.str("new_password")
        return ok()
    }

    private fun deleteAccount(u: User, req: JsonObject): JsonObject {
        if (req.str("password") != u.password) fail("Неверный пароль")
        removeUser(u)
        return ok()
    }

    private fun pingDriver(u: User, req: JsonObject): JsonObject {
        u.lat = req.dbl("lat") ?: fail("Нет координат")
        u.lng = req.dbl("lng") ?: fail("Нет координат")
        u.pingAt = now()
        val online = req.bool("online")
        if (online && !u.isDriver) fail("Выйти на линию может только водитель")
        if (online && !subActive(u)) {
            u.online = false
            fail(SUB_NEEDED)
        }
        u.online = online
        return ok(
            "subscription" to subJson(u), "sub_required" to subRequired, "debug_ended" to debugEnded,
            "online" to u.online,
        )
    }

    private fun nearbyDrivers(me: User, req: JsonObject): JsonObject {
        val lat = req.dbl("lat") ?: fail("Нет координат")
        val lng = req.dbl("lng") ?: fail("Нет координат")
        val list = users.values.filter {
            it.id != me.id && it.isDriver && it.online && subActive(it) && now() - it.pingAt <= 120 &&
                haversineM(lat, lng, it.lat, it.lng) <= 50_000.0
        }
        return ok("drivers" to list.map { d ->
            obj(
                "user_id" to d.id, "name" to d.name, "plate" to d.car.plate, "lat" to d.lat, "lng" to d.lng,
                "online" to true, "busy" to orders.values.any { it.driverId == d.id && it.onTrip },
                "rating_avg" to avg(d.driverStars), "rating_count" to d.driverStars.size, "avatar_photo" to d.avatar,
            ) + carJson(d)
        })
    }

    private fun createOrder(u: User, req: JsonObject): JsonObject {
        if (orders.values.any { it.passengerId == u.id && it.open }) fail("Сначала заверши или отмени текущий заказ")
        val from = point(req, "from") ?: fail("Укажите, откуда ехать")
        val to = point(req, "to") ?: fail("Укажите, куда ехать")
        val o = Order(
            nextOrderId++, u.id, u.name, from, to,
            wish = req.str("wish").trim(),
            wantBody = req.str("want_body").trim(),
            wantClass = req.str("want_class").trim(),
            wantSeats = req.int("want_seats").coerceAtLeast(0), wantChild = req.int("want_child").coerceAtLeast(0),
            fare = req.int("want_fare").takeIf { it > 0 } ?: req.int("fare").coerceAtLeast(0),
        )
        orders[o.id] = o
        return ok("order" to orderJson(o))
    }

    private fun pendingOrders(u: User): JsonObject {
        requireDriverSub(u)
        val list = orders.values.filter { it.status == "PENDING" && it.passengerId != u.id }
        return ok("orders" to list.map(::orderJson))
    }

    private fun acceptOrder(u: User, req: JsonObject): JsonObject {
        requireDriverSub(u)
        if (orders.values.any { it.driverId == u.id && it.onTrip }) fail("Сначала отвези текущего пассажира")
        val o = findOrder(req)
        if (o.passengerId == u.id) fail("Нельзя принять свой заказ")
        if (o.status != "PENDING") fail("Заказ уже недоступен")
        val plate = req.str("plate").trim().ifBlank { u.car.plate }
        if (plate.isBlank()) fail("Укажите госномер автомобиля")
        u.car.plate = plate
        o.driverId = u.id
        o.driverName = u.name
        o.driverPlate = plate
        o.status = "ACCEPTED"
        return ok("order" to orderJson(o))
    }

    private fun updateOrder(u: User, req: JsonObject): JsonObject {
        val o = findOrder(req)
        if (o.driverId != u.id) fail("Это не ваш заказ")
        val want = req.str("status")
        if (NEXT_STATUS[o.status] != want) fail("Нельзя сменить статус ${o.status} на $want")
        o.status = want
        if (want == "IN_TRIP") o.startedAt = now()
        if (want == "COMPLETED") o.finishedAt = now()
        return ok("order" to orderJson(o))
    }

    private fun cancelOrder(u: User, req: JsonObject): JsonObject {
        val o = findOrder(req)
        if (req.bool("release")) {
            if (o.driverId != u.id) fail("Это не ваш заказ")
            if (o.status == "IN_TRIP") fail("Поездка уже началась — вернуть заказ нельзя")
            if (!o.beforeTrip) fail("Этот заказ уже закрыт")
            o.release()
            return ok("order" to orderJson(o))
        }
        if (o.passengerId != u.id) fail("Это не ваш заказ")
        if (!o.open) fail("Этот заказ уже закрыт")
        val fee = if (o.driverId != null) o.fare / 10 else 0
        o.close("CANCELLED")
        u.cancels += now()
        return ok(
            "fee_rub" to fee, "fare_rub" to o.fare, "cancel_count" to u.cancels.size,
            "cancel_today" to cancelsToday(u), "order" to orderJson(o),
        )
    }

    private fun noShow(u: User, req: JsonObject): JsonObject {
        val o = findOrder(req)
        if (o.driverId != u.id) fail("Это не ваш заказ")
        if (!o.beforeTrip) fail("Закрыть без пассажира можно только до начала поездки")
        o.close("CANCELLED")
        users[o.passengerId]?.cancels?.add(now())
        return ok("order" to orderJson(o))
    }

    private fun myOrder(u: User): Order? = when (u.role) {
        "PASSENGER" -> orders.values.lastOrNull { it.passengerId == u.id && it.open }
        "DRIVER" -> orders.values.lastOrNull { it.driverId == u.id && it.onTrip }
        else -> null
    }

    private fun tripDelay(u: User, req: JsonObject): JsonObject {
        val (o, pax) = orderOfSide(u, req)
        if (!o.beforeTrip) fail("Сообщения можно отправлять только до начала поездки")
        val text = req.str("note").trim().take(120)
        if (text.isBlank()) fail("Пустое сообщение")
        val note = if (pax) o.pax else o.delay
        if (note.n >= 4) fail("Лимит сообщений по этому заказу исчерпан")
        if (note.at > 0 && now() - note.at < 20) fail("Подождите немного перед следующим сообщением")
        note.text = text
        note.n++
        note.at = now()
        return ok("order" to orderJson(o))
    }

    private fun callRequest(u: User, req: JsonObject): JsonObject {
        val (o, pax) = orderOfSide(u, req)
        if (!o.open) fail("Этот заказ уже закрыт")
        o.callPhone = req.str("phone").trim().ifBlank { u.phone }
        o.callFrom = if (pax) "passenger" else "driver"
        return ok("order" to orderJson(o))
    }

    private fun rateOrder(u: User, req: JsonObject): JsonObject {
        val o = findOrder(req)
        if (o.passengerId != u.id) fail("Это не ваш заказ")
        if (o.status != "COMPLETED") fail("Оценить можно только завершённую поездку")
        if (o.ratingOverall != null || o.ratingSkipped) fail("Поездка уже оценена")
        if (req.bool("skip")) {
            o.ratingSkipped = true
        } else {
            val overall = req.int("overall")
            if (overall !in 1..5) fail("Оценка — от 1 до 5")
            o.ratingOverall = overall
            o.ratingComment = req.str("comment").trim().take(500)
            o.scores = JsonObject().apply { SCORE_KEYS.forEach { addProperty(it, req.int(it)) } }
            o.driverId?.let { users[it] }?.driverStars?.add(overall)
        }
        return ok("order" to orderJson(o))
    }

    private fun ratePassenger(u: User, req: JsonObject): JsonObject {
        val o = findOrder(req)
        if (o.driverId != u.id) fail("Это не ваш заказ")
        if (o.status != "COMPLETED") fail("Оценить можно только завершённую поездку")
        if (o.passengerRating != null) fail("Пассажир уже оценён")
        val stars = if (req.bool("skip")) 0 else req.int("stars")
        if (!req.bool("skip") && stars !in 1..5) fail("Оценка — от 1 до 5")
        o.passengerRating = stars
        if (stars > 0) users[o.passengerId]?.paxStars?.add(stars)
        return ok("order" to orderJson(o))
    }

    private fun supportTicket(u: User, req: JsonObject): JsonObject {
        val body = req.str("body").trim()
        if (body.isBlank()) fail("Напишите текст обращения")
        tickets += obj("id" to tickets.size + 1, "user_id" to u.id, "email" to u.email, "body" to body, "at" to now())
        return ok("ticket_id" to tickets.size)
    }

    private fun adminUsers(): JsonObject = ok(
        "users" to users.values.map { u ->
            obj(
                "id" to u.id, "name" to u.name, "email" to u.email, "nick" to u.email.substringBefore('@'),
                "role" to u.role, "is_driver" to u.isDriver, "is_passenger" to u.isPassenger, "chat_ok" to u.verified,
                "is_admin" to tokens.any { (t, id) -> id == u.id && t in adminTokens },
            ) + subJson(u)
        },
        "debug_ended" to debugEnded,
        "sub_required" to subRequired,
        "plans" to plans.map(::planJson),
    )

    private fun adminOrders(): JsonObject = ok(
        "orders" to orders.values.reversed().map { o ->
            obj(
                "id" to o.id, "status" to o.status, "from" to addressOf(o.from), "to" to addressOf(o.to),
                "fare" to o.fare, "passenger" to o.passengerName,
                "passenger_email" to (users[o.passengerId]?.email ?: ""), "driver" to (o.driverName ?: ""),
                "created_at" to DATE_TIME.format(Instant.ofEpochSecond(o.createdAt)), "live" to o.open,
            )
        },
    )

    private fun adminUserSub(req: JsonObject): JsonObject {
        val u = users[req.long("user_id")] ?: fail("Пользователь не найден")
        val planId = req.str("plan_id").trim()
        u.sub = if (planId == "reset") Sub() else {
            val plan = plans.firstOrNull { it.id == planId } ?: fail("Тариф не найден")
            Sub(plan.id, now() + plan.hours * 3600L, "admin")
        }
        return ok("subscription" to subJson(u))
    }

    private fun adminDeleteUser(me: User, req: JsonObject): JsonObject {
        val u = users[req.long("user_id")] ?: fail("Пользователь не найден")
        if (u.id == me.id) fail("Нельзя удалить самого себя")
        removeUser(u)
        return ok()
    }

    private fun adminSetFlag(req: JsonObject): JsonObject {
        val value = req.bool("value")
        return when (req.str("key")) {
            "debug_ended" -> {
                debugEnded = value
                // Turning it on wipes every subscription not granted by payment or by the admin.
                val doomed = if (!value) emptyList() else users.values.filter {
                    it.sub != Sub() && it.sub.source != "paid" && it.sub.source != "admin"
                }
                doomed.forEach { it.sub = Sub() }
                ok("wiped" to doomed.size, "debug_ended" to debugEnded)
            }
            "driver_sub_required" -> {
                subRequired = value
                ok("sub_required" to subRequired)
            }
            else -> fail("Неизвестный флаг")
        }
    }

    private fun adminSavePlans(req: JsonObject): JsonObject {
        val arr = req.get("plans")?.takeIf { it.isJsonArray }?.asJsonArray ?: fail("Нет списка тарифов")
        val saved = arr.filter { it.isJsonObject && it.asJsonObject.str("id").isNotBlank() }.map { el ->
            val p = el.asJsonObject
            val id = p.str("id").trim()
            if (p.int("hours") <= 0) fail("Срок тарифа «$id» должен быть больше нуля")
            Plan(
                id, p.str("name").trim().ifBlank { id }, p.int("hours"), p.str("term").trim(),
                p.str("description").trim(), p.int("price").coerceAtLeast(0), p.int("old_price").coerceAtLeast(0),
            )
        }
        if (saved.isEmpty()) fail("Нужен хотя бы один тариф")
        if (saved.distinctBy { it.id }.size != saved.size) fail("Идентификаторы тарифов повторяются")
        plans = saved
        return ok("plans" to plans.map(::planJson))
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────────────

    private fun caller(token: String?): User =
        token?.let { tokens[it] }?.let { users[it] } ?: throw ApiError(401, SESSION_DEAD)

    private fun newToken(u: User): String {
        val t = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[t] = u.id
        return t
    }

    // The user, their tokens and code go; their open orders are cancelled, their trips go back to the queue.
    private fun removeUser(u: User) {
        users.remove(u.id)
        for (t in tokens.filterValues { it == u.id }.keys) {
            tokens.remove(t)
            adminTokens.remove(t)
        }
        codes.remove(u.email)
        for (o in orders.values) {
            if (o.passengerId == u.id && o.open) o.close("CANCELLED")
            else if (o.driverId == u.id && o.onTrip) o.release()
        }
    }

    private fun subActive(u: User) = !subRequired || u.sub.until > now()

    private fun requireDriverSub(u: User) {
        if (!u.isDriver) fail("Доступно только водителям")
        if (!subActive(u)) fail(SUB_NEEDED)
    }

    private fun findOrder(req: JsonObject): Order = orders[req.long("order_id")] ?: fail("Заказ не найден")

    // The order and whether the caller speaks as its passenger ("from": "passenger") or its driver.
    private fun orderOfSide(u: User, req: JsonObject): Pair<Order, Boolean> {
        val o = findOrder(req)
        val pax = req.str("from") == "passenger"
        if (if (pax) o.passengerId != u.id else o.driverId != u.id) fail("Это не ваш заказ")
        return o to pax
    }

    private fun cancelsToday(u: User): Int =
        u.cancels.count { Instant.ofEpochSecond(it).atZone(ZONE).toLocalDate() == LocalDate.now(ZONE) }

    private fun point(req: JsonObject, key: String): Point? {
        val p = req.get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        return Point(p.dbl("lat") ?: return null, p.dbl("lng") ?: return null, p.str("address").trim())
    }

    private fun addressOf(p: Point) = p.address.ifBlank { String.format(Locale.ROOT, "%.5f, %.5f", p.lat, p.lng) }

    private fun session(u: User, token: String) = ok("token" to token, "user" to userJson(u))

    // Runs a profile change, then answers the caller's session.
    private fun session(u: User, token: String, change: (User, JsonObject) -> Unit, req: JsonObject): JsonObject {
        change(u, req)
        return session(u, token)
    }

    private fun userJson(u: User) = obj(
        "id" to u.id, "name" to u.name, "phone" to u.phone, "email" to u.email, "role" to u.role,
        "plate" to u.car.plate, "is_passenger" to u.isPassenger, "is_driver" to u.isDriver, "avatar_photo" to u.avatar,
    ) + carJson(u) + subJson(u)

    // A deleted driver's car reads as empty.
    private fun carJson(u: User?) = (u?.car ?: Car(body = "", seats = 0, cls = "")).let { c ->
        obj(
            "car_photo" to c.photo, "car_description" to c.description, "car_body" to c.body,
            "car_seats" to c.seats, "car_child_seats" to c.child, "car_class" to c.cls,
        )
    }

    private fun subJson(u: User) = obj(
        "driver_paid" to (u.sub.until > now()), "driver_plan" to u.sub.plan, "driver_paid_until_unix" to u.sub.until,
        "driver_sub_source" to u.sub.source, "sub_required" to subRequired, "debug_ended" to debugEnded,
    )

    private fun planJson(p: Plan) = obj(
        "id" to p.id, "name" to p.name, "hours" to p.hours, "term" to p.term, "description" to p.description,
        "price" to p.price, "old_price" to p.oldPrice,
    )

    private fun orderJson(o: Order): JsonObject {
        val pax = users[o.passengerId]
        val drv = o.driverId?.let { users[it] }
        fun pt(p: Point) = obj("lat" to p.lat, "lng" to p.lng, "address" to p.address)
        fun clock(at: Long) = if (at > 0) CLOCK.format(Instant.ofEpochSecond(at)) else ""
        return obj(
            "id" to o.id, "status" to o.status, "passenger_id" to o.passengerId, "passenger_name" to o.passengerName,
            "driver_id" to o.driverId, "driver_name" to o.driverName, "driver_plate" to o.driverPlate,
            "from" to pt(o.from), "to" to pt(o.to),
            "created_at" to o.createdAt, "started_at" to o.startedAt, "finished_at" to o.finishedAt,
            "wish" to o.wish, "want_body" to o.wantBody, "want_class" to o.wantClass,
            "want_seats" to o.wantSeats, "want_child" to o.wantChild, "want_fare" to o.fare, "fare" to o.fare,
            "cancel_count" to (pax?.cancels?.size ?: 0), "cancel_today" to (pax?.let(::cancelsToday) ?: 0),
            "passenger_rating_avg" to avg(pax?.paxStars), "passenger_rating_count" to (pax?.paxStars?.size ?: 0),
            "passenger_rating" to o.passengerRating, "rating_overall" to o.ratingOverall,
            "rating_comment" to o.ratingComment, "rating_skipped" to o.ratingSkipped, "rating_scores" to o.scores,
            "delay_note" to o.delay.text, "delay_n" to o.delay.n,
            "delay_at" to o.delay.at, "delay_clock" to clock(o.delay.at),
            "pax_note" to o.pax.text, "pax_n" to o.pax.n, "pax_at" to o.pax.at, "pax_clock" to clock(o.pax.at),
            "call_phone" to o.callPhone, "call_from" to o.callFrom,
            "passenger_avatar" to (pax?.avatar ?: ""), "driver_avatar" to (drv?.avatar ?: ""),
            "driver_car" to (if (o.driverId != null) carJson(drv) else null),
            "driver_rating_avg" to avg(drv?.driverStars), "driver_rating_count" to (drv?.driverStars?.size ?: 0),
        )
    }

    private fun ok(vararg kv: Pair<String, Any?>) = obj("ok" to true, *kv)

    private operator fun JsonObject.plus(other: JsonObject) =
        deepCopy().apply { other.entrySet().forEach { (k, v) -> add(k, v) } }

    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> add(k, el(v)) } }

    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Iterable<*> -> JsonArray().apply { v.forEach { add(el(it)) } }
        else -> JsonPrimitive(v.toString())
    }

    private fun JsonObject.prim(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive

    private fun JsonObject.str(key: String): String = prim(key)?.asString ?: ""

    private fun JsonObject.dbl(key: String): Double? =
        prim(key)?.let { runCatching { it.asDouble }.getOrNull() }?.takeIf { it.isFinite() }

    private fun JsonObject.int(key: String): Int = dbl(key)?.toInt() ?: 0

    private fun JsonObject.long(key: String): Long = dbl(key)?.toLong() ?: 0L

    private fun JsonObject.bool(key: String): Boolean =
        prim(key)?.let { it.asString == "1" || it.asString.equals("true", ignoreCase = true) } ?: false

    private companion object {
        const val SESSION_DEAD = "Сессия недействительна"
        const val SUB_NEEDED = "Нужна подписка водителя. Оформите тариф, чтобы выйти на линию."
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val ZONE: ZoneId = ZoneId.systemDefault()
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZONE)
        val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE)
        val NEXT_STATUS = mapOf("ACCEPTED" to "ARRIVED", "ARRIVED" to "IN_TRIP", "IN_TRIP" to "COMPLETED")
        val SCORE_KEYS = listOf("overall", "comfort", "safety", "car_state", "car_clean", "polite", "talk")
        val PLACES = listOf(
            Place(1, "Полярные Зори", 67.3658, 32.4981),
            Place(2, "Кандалакша", 67.1569, 32.4122),
            Place(3, "Африканда", 67.4419, 32.7721),
            Place(4, "Зашеек", 67.3889, 32.5514),
            Place(5, "Вокзал Кандалакша", 67.1525, 32.4095),
            Place(6, "Вокзал Полярные Зори", 67.3700, 32.4970),
        )

        data class Place(val id: Long, val name: String, val lat: Double, val lng: Double)

        fun now(): Long = System.currentTimeMillis() / 1000

        fun fail(message: String): Nothing = throw ApiError(400, message)

        fun avg(stars: List<Int>?): Double? =
            if (stars.isNullOrEmpty()) null else Math.round(stars.average() * 100) / 100.0

        fun haversineM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
            return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}

/** Runs the stub alone: port from args[0] (default 0 = a free one), admin password from -Dvizmi.stub.admin. */
fun main(args: Array<String>) {
    val server = VizmiStubServer(System.getProperty("vizmi.stub.admin")).start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println("VizmiStub: listening on ${server.baseUrl}")
}
