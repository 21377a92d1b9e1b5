/*
 * Simulates the Vizmi backend entirely in memory: each suspend method optionally sleeps with
 * delay, then reads or changes fields of this one instance. A single optional Session in pending
 * serves as both the registration state and the current profile, so verifyEmail and login fail
 * until register has run. Orders live in one list that is touched only under synchronized(orders),
 * and status changes go through updateLocked, which wipes per-trip contact fields once an order is
 * closed. The driver subscription is a single expiry time that pingDriver checks before letting
 * the driver go online.
 */
package ru.garreria.vizmi.data.repo

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.delay

import ru.garreria.vizmi.AppConfig
import ru.garreria.vizmi.data.model.AdminOrder
import ru.garreria.vizmi.data.model.AdminSnapshot
import ru.garreria.vizmi.data.model.CancelResult
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.data.model.DriverPlan
import ru.garreria.vizmi.data.model.DriverPlans
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.LocalPlaces
import ru.garreria.vizmi.data.model.OrderPrefs
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.Place
import ru.garreria.vizmi.data.model.RegisterPending
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.model.SubSnapshot
import ru.garreria.vizmi.data.model.TripNotes
import ru.garreria.vizmi.data.model.TripRating
import ru.garreria.vizmi.data.model.UserRole

/**
 * Демо-репозиторий: сессия, заявки и подписка хранятся только в памяти.
 */
class DemoRepository : VizmiRepository {

    /**
     * Created by register and replaced by updateCar, updateProfile, uploadPhoto and
     * adminSetDebugEnded; once it holds a value, no method here sets it back to null.
     */
    private var pending: Session? = null
    /**
     * One counter shared by user ids and order ids, starting at 1, so orders and the registered
     * session never get the same number.
     */
    private val ids = AtomicLong(1L)
    /**
     * A status of COMPLETED or CANCELLED counts as closed throughout this class; every other
     * status counts as open.
     */
    private val orders = mutableListOf<RideOrder>()

    /**
     * Looks the order up by id and throws IllegalArgumentException if it is absent. A null
     * driverName or plate keeps the stored value. Any status is accepted as given, so callers do
     * their own checks before calling.
     */
    private fun updateLocked(orderId: Long, status: OrderStatus, driverName: String?, plate: String?): RideOrder =
        synchronized(orders) {
            val idx = orders.indexOfFirst { it.id == orderId }
            if (idx < 0) throw IllegalArgumentException("Заявка не найдена")
            val o = orders[idx]
            // Closing clears the plate, both notes and the call request. startedAt and finishedAt
            // are stamped only while still 0, so re-entering IN_TRIP or COMPLETED keeps the first
            // time.
            val closed = status == OrderStatus.COMPLETED || status == OrderStatus.CANCELLED
            val next = o.copy(
                status = status,
                driverName = driverName ?: o.driverName,
                driverPlate = if (closed) null else (plate ?: o.driverPlate),
                delayNote = if (closed) "" else o.delayNote,
                paxNote = if (closed) "" else o.paxNote,
                callPhone = if (closed) "" else o.callPhone,
                callFrom = if (closed) "" else o.callFrom,
                startedAt = if (status == OrderStatus.IN_TRIP && o.startedAt == 0L) System.currentTimeMillis() else o.startedAt,
                finishedAt = if (status == OrderStatus.COMPLETED && o.finishedAt == 0L) System.currentTimeMillis() else o.finishedAt,
            )
            orders[idx] = next
            next
        }
    /**
     * These fields are read and written outside any lock, unlike orders.
     */
    private var driverOnline = false
    /**
     * Start at the city centre until pingDriver reports a position; pendingOrders places its
     * sample order relative to them.
     */
    private var driverLat = AppConfig.CITY_LAT
    private var driverLng = AppConfig.CITY_LNG
    /**
     * Set by setRole; myActiveOrder uses it to choose between the driver view and the passenger
     * view, and updateCar and updateProfile copy it into the session.
     */
    private var role: UserRole = UserRole.PASSENGER
    /**
     * Epoch milliseconds; the subscription counts as active only while this is later than the
     * current time, so 0 means none.
     */
    private var demoPaidUntil: Long = 0L

    /**
     * Ignores the password, the role flags and the car fields. The token is "demo-" plus the last
     * four characters of the phone, e.g. "+79001234567" gives "demo-4567".
     */
    override suspend fun register(
        name: String, phone: String, email: String, password: String,
        canPassenger: Boolean, canDriver: Boolean, plate: String, carDescription: String,
    ): RegisterPending {
        delay(200)
        pending = Session(ids.getAndIncrement(), "demo-${phone.takeLast(4)}", name, phone, UserRole.PASSENGER, "", true, false, email, "")
        return RegisterPending(email, phone)
    }

    /**
     * Any four-character code passes and the email is not compared; error throws
     * IllegalStateException when register has not been called.
     */
    override suspend fun verifyEmail(email: String, code: String): Session {
        delay(120)
        require(code.length == 4) { "Введи 4 цифры" }
        return pending ?: error("Сначала регистрация")
    }

    /**
     * The identifier must equal the stored phone or email; the password is not checked.
     */
    override suspend fun login(identifier: String, password: String): Session {
        delay(120); return pending?.takeIf { it.phone == identifier || it.email == identifier }
            ?: error("В демо сначала зарегистрируйся")
    }

    /**
     * Returns a new Session with userId 1 and the given token rather than the stored one, and
     * leaves pending unchanged.
     */
    override suspend fun setRole(token: String, role: UserRole, plate: String): Session {
        delay(120); this.role = role
        return Session(1L, token, "Демо", "", role, plate, true, true)
    }

    /**
     * Going online with an expired subscription forces the driver offline and throws, e.g.
     * demoPaidUntil 0 with online=true. Going offline is always allowed and still records the
     * position.
     */
    override suspend fun pingDriver(token: String, lat: Double, lng: Double, online: Boolean): SubSnapshot {
        if (online && demoPaidUntil <= System.currentTimeMillis()) {
            driverOnline = false
            error("Нужна подписка водителя. Оформите тариф, чтобы выйти на линию.")
        }
        driverOnline = online; driverLat = lat; driverLng = lng
        val until = demoPaidUntil
        val active = until > System.currentTimeMillis()
        return SubSnapshot(active, plan = pending?.driverPlan.orEmpty(), untilMs = until, source = pending?.subSource.orEmpty(), debugEnded = pending?.debugEnded == true)
    }

    /**
     * When no session exists, a minimal one is built from the token so that the car data can still
     * be saved.
     */
    override suspend fun updateCar(token: String, plate: String, description: String, body: String, seats: Int, childSeats: Int, carClass: String): Session {
        delay(120); val p = pending ?: Session(userId = 1L, token = token, name = "Демо", canDriver = true)
        return p.copy(role = role, plate = plate, canDriver = true, carDescription = description, carBody = body, carSeats = seats, carChildSeats = childSeats, carClass = carClass).also { pending = it }
    }

    /**
     * Writes name, phone and email plus the current role back into pending and returns the same
     * object.
     */
    override suspend fun updateProfile(token: String, name: String, phone: String, email: String): Session {
        delay(80)
        return (pending ?: Session(userId = 1L, token = token, name = name)).copy(role = role, name = name, phone = phone, email = email).also { pending = it }
    }

    /**
     * Only the new password's length is checked; nothing is stored.
     */
    override suspend fun changePassword(token: String, oldPassword: String, newPassword: String) {
        delay(80); require(newPassword.length >= 6) { "Новый пароль от 6 символов" }
    }

    override suspend fun deleteAccount(token: String, password: String) {
        delay(80); require(password.isNotBlank()) { "Введи пароль" }
    }

    /**
     * Kind "car" sets carPhotoUrl; any other kind sets avatarUrl and keeps the other field.
     */
    override suspend fun uploadPhoto(token: String, kind: String, jpeg: ByteArray): Session {
        delay(80)
        // Фото кладётся во временный файл, в сессию попадает его URI.
        val file = File.createTempFile("vizmi_$kind", ".jpg").apply { writeBytes(jpeg) }
        val url = file.toURI().toString()
        val p = pending ?: Session(token = token)
        return p.copy(
            avatarUrl = if (kind != "car") url else p.avatarUrl,
            carPhotoUrl = if (kind == "car") url else p.carPhotoUrl,
        ).also { pending = it }
    }

    /**
     * Builds the same subscription snapshot as pingDriver, paired with the plans currently held,
     * and does not call delay.
     */
    override suspend fun driverPlans(token: String): Pair<List<DriverPlan>, SubSnapshot?> {
        val until = demoPaidUntil
        val active = until > System.currentTimeMillis()
        return demoPlans to SubSnapshot(
            paid = active,
            plan = pending?.driverPlan.orEmpty(),
            untilMs = until,
            source = pending?.subSource.orEmpty(),
            debugEnded = pending?.debugEnded == true,
        )
    }

    /**
     * Starts from DriverPlans.fallback and is replaced as given by adminSavePlans; driverPlans and
     * adminUsers return it.
     */
    private var demoPlans: List<DriverPlan> = DriverPlans.fallback

    /**
     * Any non-blank password unlocks admin access.
     */
    override suspend fun adminUnlock(token: String, password: String) {
        delay(80); require(password.isNotBlank()) { "Неверный пароль" }
    }
    override suspend fun adminUsers(token: String): AdminSnapshot {
        delay(80)
        return AdminSnapshot(
            debugEnded = pending?.debugEnded == true,
            plans = demoPlans,
        )
    }
    /**
     * Echoes the flag back and stores nothing.
     */
    override suspend fun adminSetSubRequired(token: String, required: Boolean) = required
    /**
     * Ending debug wipes the subscription unless subSource is "paid" or "admin", and returns 1
     * only if an expiry time was set. With pending null, both comparisons are true, so
     * demoPaidUntil is still zeroed. Otherwise only the flag is recorded and 0 is returned.
     */
    override suspend fun adminSetDebugEnded(token: String, ended: Boolean): Int {
        delay(40)
        var reset = 0
        if (ended && pending?.subSource != "paid" && pending?.subSource != "admin") {
            if (demoPaidUntil > 0) reset = 1
            demoPaidUntil = 0L
            pending = pending?.copy(driverPaid = false, driverPlan = "", driverPaidUntilMs = 0L, debugEnded = true, subSource = "")
            return reset
        }
        pending = pending?.copy(debugEnded = ended)
        return reset
    }
    override suspend fun adminSavePlans(token: String, plans: List<DriverPlan>): List<DriverPlan> { delay(40); demoPlans = plans; return plans }
    override suspend fun adminUserSub(token: String, userId: Long, planId: String) { delay(40) }
    /**
     * Zeroes only the expiry time; the plan fields inside pending stay as they were.
     */
    override suspend fun adminResetSubs(token: String) { delay(40); demoPaidUntil = 0L }
    /**
     * Always returns an empty list.
     */
    override suspend fun adminOrders(token: String): List<AdminOrder> { delay(40); return emptyList() }
    override suspend fun adminDeleteOrder(token: String, orderId: Long) { delay(40) }
    override suspend fun adminDeleteUser(token: String, userId: Long) { delay(40) }

    /**
     * Two fixed pins are offset by a few thousandths of a degree from the query point, so they
     * always appear near the caller.
     */
    override suspend fun nearbyDrivers(token: String, lat: Double, lng: Double): List<DriverPin> {
        val base = listOf(
            DriverPin(11, "Сергей", "", lat + 0.004, lng + 0.003, true, description = "Белая Kia Rio", body = "sedan", seats = 4, childSeats = 1, carClass = "economy", ratingAvg = 4.8f, ratingCount = 24),
            DriverPin(12, "Олег", "", lat - 0.003, lng + 0.005, true, description = "Серый Skoda Octavia", body = "wagon", seats = 4, childSeats = 0, carClass = "comfort", ratingAvg = 4.5f, ratingCount = 11),
        )
        // While online, the user's own pin (id 99) is added at the last pinged position, with car
        // fields from pending or defaults.
        return if (driverOnline) base + DriverPin(99, "Вы (демо)", "", driverLat, driverLng, true, description = pending?.carDescription.orEmpty(), body = pending?.carBody ?: "sedan", seats = pending?.carSeats ?: 4, childSeats = pending?.carChildSeats ?: 0, carClass = pending?.carClass ?: "economy") else base
    }

    /**
     * Only one open order may exist in the whole list, whoever created it. The wish is trimmed and
     * cut to 280 characters, and the current cancel counters are copied into the order.
     */
    override suspend fun createOrder(
        token: String, from: GeoPointDto, to: GeoPointDto, wish: String, prefs: OrderPrefs,
    ): RideOrder {
        synchronized(orders) {
            if (orders.any { it.status != OrderStatus.COMPLETED && it.status != OrderStatus.CANCELLED }) {
                throw IllegalArgumentException("Сначала заверши или отмени текущий заказ")
            }
            orders += RideOrder(
                ids.getAndIncrement(), OrderStatus.PENDING, "Пассажир",
                from = from, to = to, createdAt = System.currentTimeMillis(), wish = wish.trim().take(280),
                wantBody = prefs.body, wantClass = prefs.carClass, wantSeats = prefs.seats,
                wantChild = prefs.childSeats, wantFare = prefs.fare,
                cancelCount = cancelCount, cancelToday = cancelToday,
            )
            // Still inside the lock, so the last element is the order appended just above.
            return orders.last()
        }
    }

    /**
     * When no PENDING order exists, a sample passenger order is added next to the driver's
     * position, so the driver's list is never empty.
     */
    override suspend fun pendingOrders(token: String): List<RideOrder> {
        synchronized(orders) {
            if (orders.none { it.status == OrderStatus.PENDING }) {
                orders += RideOrder(
                    ids.getAndIncrement(), OrderStatus.PENDING, "Анна",
                    from = GeoPointDto(driverLat + 0.002, driverLng - 0.001, "ул. Ленина, 1"),
                    to = GeoPointDto(driverLat + 0.01, driverLng + 0.008, "Вокзал"),
                    wish = "Желаемая цена: 250 ₽. Заехать во двор",
                    wantFare = 250,
                    wantBody = "wagon", wantClass = "comfort", wantSeats = 4, wantChild = 1,
                    cancelCount = 12, cancelToday = 7,
                    passengerRatingAvg = 2.1f, passengerRatingCount = 8,
                )
            }
            // Only PENDING orders are returned, including any created by createOrder.
            return orders.filter { it.status == OrderStatus.PENDING }
        }
    }

    /**
     * The lock is held only for the checks, and updateLocked takes it again. An unknown id passes
     * both checks and then fails inside updateLocked with "not found".
     */
    override suspend fun acceptOrder(token: String, orderId: Long, plate: String): RideOrder {
        synchronized(orders) {
            if (orders.any {
                    it.status == OrderStatus.ACCEPTED ||
                        it.status == OrderStatus.ARRIVED ||
                        it.status == OrderStatus.IN_TRIP
                }
            ) {
                throw IllegalArgumentException("Сначала отвези текущего пассажира")
            }
            // Only a PENDING order can be taken; a cancelled or completed one stays closed.
            if (orders.any { it.id == orderId && it.status != OrderStatus.PENDING }) {
                throw IllegalArgumentException("Заказ уже недоступен")
            }
        }
        // A blank plate becomes "ДЕМО".
        return updateLocked(orderId, OrderStatus.ACCEPTED, driverName = "Демо-водитель", plate = plate.ifBlank { "ДЕМО" })
    }

    /**
     * The note is trimmed and cut to TripNotes.MAX_LEN before the blank check, so a note of spaces
     * only is rejected.
     */
    override suspend fun sendDelayNote(token: String, orderId: Long, note: String, fromPassenger: Boolean): RideOrder {
        delay(80)
        val text = note.trim().take(TripNotes.MAX_LEN)
        require(text.isNotBlank()) { "Напиши пару слов" }
        synchronized(orders) {
            val idx = orders.indexOfFirst { it.id == orderId }
            if (idx < 0) throw IllegalArgumentException("Заявка не найдена")
            val o = orders[idx]
            require(o.canTripNote) { "Писать можно только до начала поездки. Если срочно — запроси звонок" }
            // The driver and the passenger each have their own counter and limit.
            val count = if (!fromPassenger) o.delayNoteCount else o.paxNoteCount
            require(count < TripNotes.MAX_PER_SIDE) { "Лимит сообщений по заказу. Если срочно — запроси звонок" }
            // The key is the order id plus a side letter, e.g. "7-d" for the driver on order 7.
            val key = "$orderId-${if (!fromPassenger) "d" else "p"}"
            val last = lastNoteAt[key] ?: 0L
            // A driver note at 12:00:00 followed by one at 12:00:15 is refused, because 15,000 ms
            // is under the 20,000 ms wait.
            require(System.currentTimeMillis() - last >= 20_000L) { "Подожди несколько секунд" }
            lastNoteAt[key] = System.currentTimeMillis()
            val now = System.currentTimeMillis()
            // The send time is also stored as text, e.g. "14:05", so the UI can show it without
            // formatting.
            val clock = SimpleDateFormat("HH:mm", Locale("ru")).format(Date(now))
            val next = if (!fromPassenger) {
                o.copy(
                    delayNote = text,
                    delayNoteCount = count + 1,
                    delayNoteAt = now,
                    delayClock = clock,
                )
            } else {
                o.copy(
                    paxNote = text,
                    paxNoteCount = count + 1,
                    paxNoteAt = now,
                    paxClock = clock,
                )
            }
            orders[idx] = next
            return next
        }
    }

    /** Демо-лимит: 4 смс + минимум 20 с между сообщениями (водитель и пассажир — отдельно). */
    private val lastNoteAt = mutableMapOf<String, Long>()

    /**
     * Only the last request is kept: a later call from either side overwrites the phone and the
     * side. A null phone is stored as an empty string, and the order's status is not checked.
     */
    override suspend fun requestCall(token: String, orderId: Long, phone: String?, fromPassenger: Boolean): RideOrder {
        delay(80)
        synchronized(orders) {
            val idx = orders.indexOfFirst { it.id == orderId }
            if (idx < 0) throw IllegalArgumentException("Заявка не найдена")
            val side = if (fromPassenger) "passenger" else "driver"
            val o = orders[idx]
            val next = o.copy(callPhone = phone.orEmpty(), callFrom = side)
            orders[idx] = next
            return next
        }
    }

    /**
     * The string must match an OrderStatus constant name exactly, or valueOf throws
     * IllegalArgumentException.
     */
    override suspend fun updateOrder(token: String, orderId: Long, status: String): RideOrder =
        updateLocked(orderId, OrderStatus.valueOf(status), null, null)

    /**
     * Incremented by cancelOrder and markNoShow and copied into each new order by createOrder.
     */
    private var cancelCount = 0
    private var cancelToday = 0

    /**
     * Unlike the other lookups, a missing order here throws IllegalStateException. The fee is
     * always 0, and the fare comes from the order as it was read before cancelling.
     */
    override suspend fun cancelOrder(token: String, orderId: Long): CancelResult {
        delay(80)
        val o = synchronized(orders) { orders.firstOrNull { it.id == orderId } }
            ?: throw IllegalStateException("Заявка не найдена")
        if (o.status == OrderStatus.COMPLETED || o.status == OrderStatus.CANCELLED) {
            throw IllegalArgumentException("Этот заказ уже закрыт")
        }
        updateLocked(orderId, OrderStatus.CANCELLED, null, null)
        cancelCount += 1
        cancelToday += 1
        return CancelResult(feeRub = 0, fareRub = o.offeredFare(), cancelCount = cancelCount, cancelToday = cancelToday)
    }

    /**
     * Hands the order back to the queue as PENDING, removing the driver, the notes, their counters
     * and the call request. lastNoteAt entries stay, so the 20-second wait still applies on that
     * order.
     */
    override suspend fun releaseOrder(token: String, orderId: Long) {
        delay(80)
        synchronized(orders) {
            val idx = orders.indexOfFirst { it.id == orderId }
            if (idx < 0) throw IllegalArgumentException("Заявка не найдена")
            val o = orders[idx]
            require(o.canRelease) { "После начала поездки отказаться нельзя" }
            orders[idx] = o.copy(status = OrderStatus.PENDING, driverName = null, driverPlate = null, driverCarDesc = "", delayNote = "", paxNote = "", delayNoteCount = 0, paxNoteCount = 0, delayNoteAt = 0L, paxNoteAt = 0L, callPhone = "", callFrom = "")
        }
    }

    /**
     * Closes the order as CANCELLED without going through updateLocked, so the plate, notes and
     * call fields are kept. The raised counters are written into the order.
     */
    override suspend fun markNoShow(token: String, orderId: Long) {
        delay(80)
        synchronized(orders) {
            val idx = orders.indexOfFirst { it.id == orderId }
            if (idx < 0) throw IllegalArgumentException("Заявка не найдена")
            val o = orders[idx]
            require(o.canRelease) { "После начала поездки так закрыть нельзя" }
            cancelCount += 1
            cancelToday += 1
            orders[idx] = o.copy(status = OrderStatus.CANCELLED, cancelCount = cancelCount, cancelToday = cancelToday)
        }
    }

    /**
     * Both branches take the most recently added match. A driver gets the last order that passes
     * isDriverTrip(); anyone else gets the last open order.
     */
    override suspend fun myActiveOrder(token: String): RideOrder? {
        synchronized(orders) {
            return if (role == UserRole.DRIVER) orders.lastOrNull { it.isDriverTrip() }
            else orders.lastOrNull { it.status != OrderStatus.COMPLETED && it.status != OrderStatus.CANCELLED }
        }
    }

    override suspend fun listPlaces(token: String): List<Place> = LocalPlaces.all

    /**
     * The message body is discarded.
     */
    override suspend fun sendSupport(token: String, body: String) {
        delay(80)
    }

    /**
     * When no closed order exists, one completed sample trip is added so that the history is never
     * empty.
     */
    override suspend fun tripHistory(token: String): List<RideOrder> {
        delay(80)
        synchronized(orders) {
            val seed = orders.none { it.status == OrderStatus.COMPLETED || it.status == OrderStatus.CANCELLED }
            if (seed) {
                val now = System.currentTimeMillis()
                // 3,600,000 ms; the sample starts 200,000 ms after creation and finishes 200,000
                // ms after starting.
                val hour = 60_000L * 60
                orders += RideOrder(
                    ids.getAndIncrement(), OrderStatus.COMPLETED,
                    "Анна", "Сергей", null,
                    from = GeoPointDto(67.3658, 32.4981, "Полярные Зори, ул. Курчатова, д. 1"),
                    to = GeoPointDto(67.37, 32.497, "Вокзал Полярные Зори"),
                    createdAt = now - hour, startedAt = now - hour + 200_000, finishedAt = now - hour + 400_000,
                    wish = "Два чемодана", wantBody = "sedan", wantClass = "economy", wantSeats = 4,
                    ratingOverall = 5,
                )
            }
            // Closed orders are returned newest first by createdAt.
            return orders.filter { it.status == OrderStatus.COMPLETED || it.status == OrderStatus.CANCELLED }
                .sortedByDescending { it.createdAt }
        }
    }

    /**
     * The sample trip already has ratingOverall 5, so it is never returned here.
     */
    override suspend fun unratedOrder(token: String): RideOrder? = synchronized(orders) {
        orders.lastOrNull {
            it.status == OrderStatus.COMPLETED && !it.ratingSkipped && it.ratingOverall == null
        }
    }

    /**
     * Skipping sets only the flag and keeps any earlier rating; rating stores the overall score
     * and comment and clears the flag. The order's status is not checked.
     */
    override suspend fun rateOrder(token: String, orderId: Long, rating: TripRating, skip: Boolean): RideOrder {
        delay(80)
        synchronized(orders) {
            val idx = orders.indexOfFirst { it.id == orderId }
            if (idx < 0) throw IllegalArgumentException("Поездка не найдена")
            val o = orders[idx]
            val next = if (skip) {
                o.copy(ratingSkipped = true)
            } else {
                o.copy(ratingOverall = rating.overall, ratingComment = rating.comment, ratingSkipped = false)
            }
            orders[idx] = next
            return next
        }
    }

    /**
     * A null passengerRating means not rated yet, so the sample trip from tripHistory can appear
     * here.
     */
    override suspend fun unratedPassenger(token: String): RideOrder? = synchronized(orders) {
        orders.lastOrNull { it.status == OrderStatus.COMPLETED && it.passengerRating == null }
    }

    /**
     * Passing stars as null without skip stores null, so the order is returned again by
     * unratedPassenger.
     */
    override suspend fun ratePassenger(token: String, orderId: Long, stars: Int?, skip: Boolean): RideOrder {
        delay(80)
        synchronized(orders) {
            val idx = orders.indexOfFirst { it.id == orderId }
            if (idx < 0) throw IllegalArgumentException("Поездка не найдена")
            val o = orders[idx]
            // Пропуск оценки помечается нулём.
            val next = if (skip) o.copy(passengerRating = 0)
            else o.copy(passengerRating = stars)
            orders[idx] = next
            return next
        }
    }
}
