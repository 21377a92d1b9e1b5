/*
 * Keeps the ride app's whole screen state in one StateFlow and changes it in response to user
 * input, the background poll and GPS fixes. User actions go through launchSafe and the poll loop
 * goes through tick, and both hold actionMutex, so a poll never interleaves with an action. Route
 * building in refreshRoute is serialized by routeMutex. Location fixes enter through
 * applyLocation, are smoothed by NavSmoother and are snapped to the cached leg polyline
 * (legPoints), and paintRemaining trims the drawn route to the part still ahead. Every session
 * change goes through persist, which merges the new data with memory, SessionStore and live input,
 * saves the result and reloads places.
 */
package ru.garreria.vizmi.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.garreria.vizmi.AlertEvent
import ru.garreria.vizmi.AppConfig
import ru.garreria.vizmi.DriverAlerts
import ru.garreria.vizmi.TripAlert
import ru.garreria.vizmi.VizmiLog
import ru.garreria.vizmi.data.local.SessionStore
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.AdminOrder
import ru.garreria.vizmi.data.model.AdminSnapshot
import ru.garreria.vizmi.data.model.AlertHow
import ru.garreria.vizmi.data.model.AlertWhen
import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.data.model.DriverPlan
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.LocalPlaces
import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.data.model.OrderPrefs
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.Place
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.model.SubSnapshot
import ru.garreria.vizmi.data.model.TripNotes
import ru.garreria.vizmi.data.model.TripRating
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.data.repo.DemoRepository
import ru.garreria.vizmi.data.repo.HttpRepository
import ru.garreria.vizmi.data.repo.VizmiRepository
import ru.garreria.vizmi.data.route.ReverseGeocoder
import ru.garreria.vizmi.data.route.RouteService
import ru.garreria.vizmi.ui.map.CarMarkerIcon
import ru.garreria.vizmi.ui.map.NavSmoother

/**
 * AndroidViewModel is used so the code can reach the Application for permission checks,
 * LocationManager and SessionStore. The mutable fields below are read and written from
 * viewModelScope coroutines and from location callbacks delivered on the main looper or main
 * executor.
 */
class VizmiViewModel(application: Application) : AndroidViewModel(application) {
    /** Подсказка по цене скрывается, как только пользователь стёр свою цену. */
    private var fareHintHidden = false
    /**
     * Set by fillFromGps once it has written a GPS-derived origin, so later silent fills are
     * skipped. It is cleared only in bounceToLogin.
     */
    private var filledFromGps = false
    /**
     * Time and target position of the last movement-triggered ping in maybePingOnMove. They start
     * at zero, so the first distance is measured from (0,0), comes out huge, and the first check
     * always pings.
     */
    private var lastPingAt = 0L
    private var lastPingLat = 0.0
    private var lastPingLng = 0.0
    /**
     * Time and start point of the last route actually fetched in refreshRoute. resetRouteCache
     * puts lastRerouteAt back to 0, so the 15 s and 20 s reuse windows count as expired.
     */
    private var lastRerouteAt = 0L
    private var lastRerouteLat = 0.0
    private var lastRerouteLng = 0.0
    /** Слушатель непрерывных обновлений GPS; null — обновления не запущены. */
    private var locationListener: LocationListener? = null
    /** Число GPS-fix'ов подряд вне полилинии; от 3 — пересчёт маршрута. */
    private var offRouteStreak = 0
    /**
     * resetPendingSeed clears this on a role change and on logout, so the first poll after either
     * only records the list.
     */
    private var pendingSeeded = false     // первый опрос — только запомнить, без уведомления

    /**
     * Stores the session and the display and alert settings. It is read in init, on every persist
     * and again in bounceToLogin after the session is cleared.
     */
    private val store = SessionStore(application)
    /**
     * Chosen once per view model from AppConfig.isDemo. Every server call below goes through this
     * interface.
     */
    private val repo: VizmiRepository = if (AppConfig.isDemo) DemoRepository() else HttpRepository()

    /**
     * The first state carries only the stored session. init then copies its fields into the input
     * drafts and loads the settings.
     */
    private val _state = MutableStateFlow(VizmiUiState(session = store.load()))
    val state: StateFlow<VizmiUiState> = _state
    /**
     * Only one poll loop exists at a time, because startPolling cancels the previous job before
     * launching a new one.
     */
    private var pollJob: Job? = null
    /**
     * Debounce jobs for the two address fields. Each keystroke cancels the pending match, so only
     * the last text typed is matched after 400 ms.
     */
    private var fromMatchJob: Job? = null
    private var toMatchJob: Job? = null
    /**
     * Frame loop started by ensureGlide. It is cancelled in onCleared and bounceToLogin, and the
     * next accepted fix starts it again.
     */
    private var glideJob: Job? = null
    /**
     * Start, end and status of the last fetched route, with coordinates rounded to 5 decimals.
     * Setting it to blank makes the next comparison count as changed.
     */
    private var lastRouteKey = ""
    /**
     * Smooths raw fixes into the displayed position, heading and speed. applyLocation feeds it,
     * ensureGlide ticks it, and paintRemaining can align it to the route.
     */
    private val nav = NavSmoother()
    /** Точки полилинии текущего участка. */
    private var legPoints: List<Pair<Double, Double>> = emptyList()
    /**
     * Phase label of the current leg ("до подачи", "до назначения", "до вас", "по маршруту").
     * paintRemaining reuses it in the ETA text and uses "до подачи" to detect arrival at the
     * pickup point.
     */
    private var lastEtaLabel: String = ""

    /**
     * Order id, status and phase label of the leg held in legPoints. When it equals the leg
     * refreshRoute is about to build, the cached polyline is repainted instead of fetched again.
     */
    private var legKey: String = ""
    /**
     * Road length of the current leg in metres, kept at 1 or more so the progress division in
     * paintRemaining never divides by zero.
     */
    private var legTotalM: Int = 1
    // Последняя позиция и курс каждого водителя — для плавного движения маркеров.
    private val lastDriverPos: MutableMap<Long, Pair<Double, Double>> = LinkedHashMap()
    /**
     * Last computed bearing per driver id. withMotion reuses it while a driver has moved under 18
     * m, so a parked car keeps its orientation.
     */
    private val driverHeading: MutableMap<Long, Float> = LinkedHashMap()
    /**
     * refreshRoute with forceFit waits for this lock. Background calls give up when it is busy, so
     * overlapping polls and fixes do not queue route requests.
     */
    private val routeMutex = Mutex()
    /** Опрос и действия пользователя не пересекаются, чтобы опрос не отменял сделанное действием. */
    private val actionMutex = Mutex()
    // IDs входящих заявок, уже замеченных (чтобы уведомлять только о НОВЫХ).
    private var knownPendingIds: Set<Long> = emptySet()

    /** Ключ последнего закрытого уведомления о звонке: id заказа, кто звонит и номер. */
    private var lastCallAlertKey = ""

    /**
     * A stored session with a token starts places and polling at once. refreshLocation runs either
     * way and returns early when no location permission is granted.
     */
    init {
        // Поля ввода заполняются из сохранённой сессии, настройки — из хранилища.
        _state.update {
            it.copy(
                nameInput = it.session.name,
                phoneInput = it.session.phone,
                plateInput = it.session.plate,
                demo = AppConfig.isDemo,
                carDescInput = it.session.carDescription,
                carBodyInput = it.session.carBody,
                carSeatsInput = it.session.carSeats,
                carChildInput = it.session.carChildSeats,
                carClassInput = it.session.carClass,
                mapFollow = store.mapFollow(), darkTheme = store.darkTheme(), palette = store.palette(), showSpeed = store.showSpeed(), alertWhen = store.alertWhen(), alertHow = store.alertHow(), showIntro = !store.introSeen()
            )
        }
        if (_state.value.session.token.isNotBlank()) { loadPlaces(); startPolling() }
        refreshLocation()
    }

    /**
     * Text is stored exactly as typed. Validation happens only when register, login, verifyEmail
     * or saveProfile runs.
     */
    fun onName(value: String) = _state.update { it.copy(nameInput = value) }
    fun onPhone(value: String) = _state.update { it.copy(phoneInput = value) }
    fun onPlate(value: String) = _state.update { it.copy(plateInput = value) }
    fun onEmail(value: String) = _state.update { it.copy(emailInput = value) }
    fun onPassword(value: String) = _state.update { it.copy(passwordInput = value) }
    fun onCode(value: String) = _state.update { it.copy(codeInput = value) }

    /**
     * Car drafts are checked only in saveCar, which requires plate and description. Body, seats,
     * child seats and class are sent as they stand.
     */
    fun onCarDesc(value: String) = _state.update { it.copy(carDescInput = value) }
    fun onCarBody(value: String) = _state.update { it.copy(carBodyInput = value) }
    fun onCarSeats(value: Int) = _state.update { it.copy(carSeatsInput = value) }
    fun onCarChild(value: Int) = _state.update { it.copy(carChildInput = value) }
    fun onCarClass(value: String) = _state.update { it.copy(carClassInput = value) }

    /**
     * Body, seats, child seats and class are always taken from the session, even when blank, so
     * unsaved edits to them are dropped each time the sheet reopens.
     */
    fun openCarProfile() {
        _state.update {
            // Поля авто берутся из session; номер и описание, если в session пусто, — из черновика ввода.
            it.copy(
                plateInput = it.session.plate.ifBlank { it.plateInput },
                message = null,
                carDescInput = it.session.carDescription.ifBlank { it.carDescInput },
                carBodyInput = it.session.carBody,
                carSeatsInput = it.session.carSeats,
                carChildInput = it.session.carChildSeats,
                carClassInput = it.session.carClass,
                showCarProfile = true,
            )
        }
    }
    fun closeCarProfile() = _state.update { it.copy(showCarProfile = false) }

    fun openSettings() { _state.update { it.copy(showSettings = true) } }
    fun closeSettings() { _state.update { it.copy(showSettings = false) } }

    // Открывает лист подписки и подгружает тарифы водителя; ошибки загрузки игнорируются.
    fun openSubscribe() {
        // The sheet opens even without a token. The fetch below then returns without loading
        // anything.
        _state.update { it.copy(showSubscribe = true) }
        viewModelScope.launch {
            val tok = _state.value.session.token; if (tok.isBlank()) return@launch
            // The plans are shown as they come; the snapshot, when there is one, updates the session.
            runCatching {
                val (plans, snap) = repo.driverPlans(tok)
                _state.update { it.copy(driverPlans = plans) }
                // applySub persists only when some subscription field differs from the session, so
                // an unchanged snapshot writes nothing.
                snap?.let(::applySub)
            }
        }
    }

    /**
     * adminPlans is replaced by the list the server returns, not by the list passed in. A failure
     * leaves everything unchanged and launchSafe shows the error.
     */
    fun saveAdminPlans(plans: List<DriverPlan>) = launchSafe {
        val session = _state.value.session
        val saved = repo.adminSavePlans(session.token, plans)
        _state.update { it.copy(message = "Тарифы сохранены", adminPlans = saved) }
    }

    /**
     * The reset runs first and fetchAdmin runs second. If the reset throws, launchSafe shows the
     * error and neither the session nor the lists change.
     */
    fun adminResetAllSubs() = launchSafe {
        repo.adminResetSubs(_state.value.session.token)
        val (admin, orders) = fetchAdmin()
        // Mirrors the server-wide reset in the local session: no active plan, zero end time and
        // no source, while the two flags come from the refreshed snapshot.
        persist(_state.value.session.copy(
            driverPaid = false,
            driverPlan = "",
            driverPaidUntilMs = 0,
            subRequired = admin.subRequired,
            debugEnded = admin.debugEnded,
            subSource = "",
        ))
        _state.update { it.copy(message = "Сроки подписок сброшены", adminUsers = admin.users, adminOrders = orders, adminPlans = admin.plans) }
    }

    /**
     * Like the other admin actions, this refetches the snapshot and copies subRequired and
     * debugEnded into the session before replacing the three lists.
     */
    fun adminDeleteUser(userId: Long) = launchSafe {
        repo.adminDeleteUser(_state.value.session.token, userId)
        val (admin, orders) = fetchAdmin()
        persist(_state.value.session.copy(subRequired = admin.subRequired, debugEnded = admin.debugEnded))
        _state.update { it.copy(message = "Пользователь удалён", adminUsers = admin.users, adminOrders = orders, adminPlans = admin.plans) }
    }

    fun adminDeleteOrder(orderId: Long) = launchSafe {
        repo.adminDeleteOrder(_state.value.session.token, orderId)
        val (admin, orders) = fetchAdmin()
        persist(_state.value.session.copy(subRequired = admin.subRequired, debugEnded = admin.debugEnded))
        _state.update { it.copy(message = "Заказ удалён", adminUsers = admin.users, adminOrders = orders, adminPlans = admin.plans) }
    }

    // A failure while loading orders falls back to an empty list; the user snapshot is required.
    private suspend fun fetchAdmin(): Pair<AdminSnapshot, List<AdminOrder>> {
        val token = _state.value.session.token
        // A failure here is not caught, so it reaches the calling action's launchSafe and the
        // lists stay as they were.
        val data = repo.adminUsers(token)
        val orders = runCatching { repo.adminOrders(token) }.getOrDefault(emptyList())
        return data to orders
    }

    /**
     * Drafts for name, phone and email are reset to the session values, so edits left unsaved by a
     * previous visit are discarded.
     */
    fun openProfile() = _state.update {
        it.copy(nameInput = it.session.name, phoneInput = it.session.phone, message = null, emailInput = it.session.email, showProfile = true)
    }

    fun closeProfile() = _state.update {
        it.copy(showProfile = false)
    }

    /**
     * Input longer than 280 characters is cut to its first 280, so pasted text is silently
     * shortened.
     */
    fun onWish(value: String) = _state.update { it.copy(wishInput = value.take(280)) }

    fun onWantBody(value: String) = _state.update { it.copy(wantBody = value) }

    fun onWantClass(value: String) = _state.update { it.copy(wantClass = value) }

    fun onWantSeats(value: Int) {
        _state.update { it.copy(wantSeats = value) }
    }

    fun onWantChild(value: Int) {
        _state.update { it.copy(wantChild = value) }
    }

    /**
     * Example: "12a34567" keeps the digits "1234567", which take(5) shortens to 12345. Blank or
     * all-zero input gives 0.
     */
    fun onWantFare(raw: String) {
        // Только цифры, не больше пяти знаков.
        val value = raw.filter { it.isDigit() }.take(5).toIntOrNull() ?: 0
        // Once set, this flag stays set until refreshRoute fetches a route with a new key, which
        // turns the fare hint back on.
        if (raw.isBlank() || value == 0) {
            fareHintHidden = true
        }
        _state.update {
            it.copy(
                wantFare = value,
                fareHintRub = if (fareHintHidden && value == 0) 0 else it.fareHintRub,
            )
        }
    }

    /**
     * Without a token nothing is requested. Otherwise the server list replaces history whole, and
     * failures appear as a message through launchSafe.
     */
    fun ensureHistory() {
        if (_state.value.session.token.isBlank()) return
        launchSafe {
            val list = repo.tripHistory(_state.value.session.token)
            _state.update { it.copy(history = list) }
        }
    }

    fun openHistory() {
        _state.update { it.copy(showHistory = true) }
        ensureHistory()
    }

    fun closeHistory() {
        _state.update { it.copy(showHistory = false) }
    }

    /** Подставляет адрес назначения из прошлой поездки. */
    fun pickHistoryDest(order: RideOrder) {
        // Matches by address, using the other endpoint's city, then falls back to the nearest
        // place; selectedToId may still end up null.
        val place = matchPlace(
            _state.value.places,
            order.to.address,
            AddressFormat.cityOf(order.from.address),
        ) ?: nearestPlace(order.to.lat, order.to.lng)
        // pickerEpoch is increased here, just as in rideAgain, clearTo and cancelOrder, whenever
        // an address field is rewritten by code rather than typed.
        _state.update {
            it.copy(
                toAddress = AddressFormat.cityFirst(order.to.address),
                selectedToId = place?.id,
                pickerEpoch = it.pickerEpoch + 1,
                replayTo = order.to,
            )
        }
        // Route errors are swallowed, so a failed lookup leaves the old route on screen.
        viewModelScope.launch {
            runCatching { refreshRoute(forceFit = true) }
        }
    }

    /** Повторяет прошлую поездку: оба адреса и все пожелания к машине. */
    fun rideAgain(order: RideOrder) {
        // Each endpoint is matched using the other endpoint's city as a hint, and the nearest
        // place within 150 m is the fallback.
        val s = _state.value
        val fromPlace = matchPlace(
            s.places,
            order.from.address,
            AddressFormat.cityOf(order.to.address),
        ) ?: nearestPlace(order.from.lat, order.from.lng)
        val toPlace = matchPlace(
            s.places,
            order.to.address,
            AddressFormat.cityOf(order.from.address),
        ) ?: nearestPlace(order.to.lat, order.to.lng)
        _state.update {
            it.copy(
                fromAddress = AddressFormat.cityFirst(order.from.address),
                toAddress = AddressFormat.cityFirst(order.to.address),
                selectedFromId = fromPlace?.id,
                selectedToId = toPlace?.id,
                pickerEpoch = it.pickerEpoch + 1,
                showHistory = false,
                wishInput = order.wish,
                wantBody = order.wantBody,
                wantClass = order.wantClass,
                wantSeats = order.wantSeats,
                wantChild = order.wantChild,
                wantFare = order.wantFare,
                replayFrom = order.from,
                replayTo = order.to,
            )
        }
        viewModelScope.launch {
            runCatching { refreshRoute(forceFit = true) }
        }
    }

    fun openLegal() {
        _state.update { it.copy(showLegal = true) }
    }

    fun closeLegal() {
        _state.update { it.copy(showLegal = false) }
    }

    fun openIntro() {
        _state.update { it.copy(showIntro = true) }
    }

    fun finishIntro() {
        store.saveIntroSeen(true)
        _state.update { it.copy(showIntro = false) }
    }

    /**
     * The key joins order id, caller side and phone. Storing it in both the field and the state
     * makes incomingCall skip exactly this request on later polls. Without an active order nothing
     * changes.
     */
    fun dismissIncomingCall() {
        val order = _state.value.activeOrder
        if (order != null) {
            val key = "${order.id}|${order.callFrom}|${order.callPhone}"
            lastCallAlertKey = key
            _state.update { it.copy(suppressedCallKey = key) }
        }
    }

    fun openSupport() {
        // Opening support also hides the legal sheet, so the two never show together.
        _state.update { it.copy(showLegal = false, showSupport = true) }
    }

    /**
     * Text that is blank after trimming shows a hint and sends nothing. onSaved runs only after
     * the ticket is sent.
     */
    fun submitSupport(text: String, onSaved: () -> Unit) = launchSafe {
        // require throws IllegalArgumentException, and launchSafe turns its text into the
        // on-screen message.
        require(text.isNotBlank()) { "Напиши, в чём дело" }
        repo.sendSupport(_state.value.session.token, text.trim())
        _state.update { it.copy(message = "Обращение отправлено") }
        closeSupport()
        // onSaved runs after closeSupport, while actionMutex is still held.
        onSaved()
    }
    fun closeSupport() = _state.update { it.copy(showSupport = false) }

    fun askSwitchRole() = _state.update { it.copy(showRoleSwitch = true) }
    fun dismissSwitchRole() = _state.update { it.copy(showRoleSwitch = false) }

    fun skipRating() = launchSafe {
        val order = _state.value.rateOrder ?: return@launchSafe
        // A skip sends no rating (the zero scores are never sent), and the pending order is
        // cleared only if the call returns.
        repo.rateOrder(_state.value.session.token, order.id, TripRating(0, 0, 0, 0, 0, 0, 0), skip = true)
        _state.update {
            it.copy(
                rateOrder = null,
                message = "Оценку пропустили",
            )
        }
    }

    /**
     * Example: overall 4, comfort 0, safety 5 are sent as comfort 4 and safety 5. Only the overall
     * score is required.
     */
    fun submitRating(rating: TripRating) = launchSafe {
        val order = _state.value.rateOrder ?: return@launchSafe
        // An out-of-range overall score throws before any network call, so nothing is sent and
        // rateOrder stays pending.
        if (rating.overall !in 1..5) {
            throw IllegalArgumentException("Поставь общую оценку")
        }
        // sub-ratings outside 1..5 fall back to the overall score
        val fill: (Int) -> Int = { v -> v.takeIf { it in 1..5 } ?: rating.overall }
        val ratingSubmit = rating.copy(
            comfort = fill(rating.comfort),
            safety = fill(rating.safety),
            carState = fill(rating.carState),
            carClean = fill(rating.carClean),
            polite = fill(rating.polite),
            talk = fill(rating.talk),
        )
        repo.rateOrder(_state.value.session.token, order.id, ratingSubmit, skip = false)
        _state.update {
            it.copy(
                rateOrder = null,
                message = "Спасибо за оценку",
            )
        }
    }

    /**
     * A skip sends null stars. The prompt is cleared only when the call succeeds.
     */
    fun skipPassengerRating() = launchSafe {
        val order = _state.value.ratePassengerOrder ?: return@launchSafe
        repo.ratePassenger(_state.value.session.token, order.id, null, skip = true)
        _state.update { it.copy(ratePassengerOrder = null) }
    }

    fun submitPassengerRating(stars: Int) = launchSafe {
        val order = _state.value.ratePassengerOrder ?: return@launchSafe
        // Stars outside 1..5 stop the action before the call and show the text as the message.
        if (stars !in 1..5) throw IllegalArgumentException("Поставь оценку")
        repo.ratePassenger(_state.value.session.token, order.id, stars, skip = false)
        _state.update {
            it.copy(
                ratePassengerOrder = null,
                message = "Оценка сохранена",
            )
        }
    }

    /**
     * Each setter saves to SessionStore before changing the state, so a new view model reads the
     * same value in init, and bounceToLogin reads it back after clearing the session.
     */
    fun setMapFollow(mode: MapFollowMode) {
        store.saveMapFollow(mode)
        _state.update { it.copy(mapFollow = mode) }
    }

    fun setDarkTheme(value: Boolean) {
        store.saveDarkTheme(value)
        _state.update { it.copy(darkTheme = value) }
    }

    fun setPalette(palette: ColorPalette) {
        store.savePalette(palette)
        _state.update { it.copy(palette = palette) }
    }

    fun setShowSpeed(value: Boolean) {
        store.saveShowSpeed(value)
        _state.update { it.copy(showSpeed = value) }
    }

    fun setAlertWhen(value: AlertWhen) {
        store.saveAlertWhen(value)
        _state.update { it.copy(alertWhen = value) }
    }

    fun setAlertHow(value: AlertHow) {
        store.saveAlertHow(value)
        _state.update { it.copy(alertHow = value) }
    }

    /**
     * These functions only switch confirmation dialogs on and off. Nothing is sent to the server
     * until the matching action runs.
     */
    fun askFinishTrip() = _state.update {
        it.copy(showFinishConfirm = true)
    }

    fun dismissFinishTrip() = _state.update {
        it.copy(showFinishConfirm = false)
    }

    fun askReleaseOrder() = _state.update {
        it.copy(showReleaseConfirm = true)
    }

    fun dismissReleaseOrder() = _state.update {
        it.copy(showReleaseConfirm = false)
    }

    fun askNoShow() = _state.update {
        it.copy(showNoShowConfirm = true)
    }

    fun dismissNoShow() = _state.update {
        it.copy(showNoShowConfirm = false)
    }

    // —— Выбор водителя ——————————————————————————————

    fun selectDriver(pin: DriverPin) = _state.update {
        it.copy(selectedDriver = pin)
    }

    fun dismissDriver() = _state.update {
        it.copy(selectedDriver = null)
    }

    fun askCancel() = _state.update { it.copy(showCancelConfirm = true) }

    fun dismissCancel() = _state.update { it.copy(showCancelConfirm = false) }

    /**
     * Both entry points mark the role step as done and differ only in loginMode. Any message left
     * from earlier is cleared.
     */
    fun openLogin() = _state.update {
        it.copy(
            message = null,
            rolesPicked = true,
            loginMode = true,
        )
    }

    fun openRegister() = _state.update {
        it.copy(
            message = null,
            rolesPicked = true,
            loginMode = false,
        )
    }

    /**
     * Has the same effect as openLogin: rolesPicked stays true and loginMode becomes true.
     */
    fun backToRoles() = openLogin()

    fun onWantPassenger(value: Boolean) = _state.update {
        it.copy(wantPassenger = value)
    }

    fun onWantDriver(value: Boolean) = _state.update {
        it.copy(wantDriver = value)
    }

    /**
     * With neither role ticked, only a message is shown and rolesPicked stays unchanged.
     */
    fun confirmRoles() {
        val current = _state.value
        if (!current.wantPassenger && !current.wantDriver) {
            _state.update { it.copy(message = "Отметь хотя бы одну роль") }
            return
        }
        _state.update {
            it.copy(
                rolesPicked = true,
                message = null,
                loginMode = false,
            )
        }
    }

    // —— Ввод адреса отправления: после паузы пытается сопоставить текст с известным местом ———

    fun onFrom(value: String) {
        // Cancelling first means only the latest text is ever auto-matched.
        fromMatchJob?.cancel()
        _state.update {
            val selected = it.places.firstOrNull { place -> place.id == it.selectedFromId }
            // A selected place survives the edit only while queryFitsPlace still accepts the new
            // text, for example when characters are removed from the end of the place's name.
            val selectionStillMatches = queryFitsPlace(selected, value)
            // The replay point is wrapped in a temporary Place with id -1 so queryFitsPlace can
            // test it like a catalog entry.
            val replayStillMatches = it.replayFrom != null &&
                queryFitsPlace(Place(-1L, it.replayFrom.address, it.replayFrom.lat, it.replayFrom.lng), value)
            it.copy(
                fromAddress = value,
                selectedFromId = it.selectedFromId.takeIf { selectionStillMatches },
                replayFrom = it.replayFrom.takeIf { replayStillMatches },
            )
        }
        // Blank text keeps neither the selection nor the replay point. With no active order,
        // refreshRoute then finds no origin and clears the drawn route.
        if (value.isBlank()) {
            viewModelScope.launch { runCatching { refreshRoute(forceFit = true) } }
            return
        }
        fromMatchJob = viewModelScope.launch {
            // The 400 ms wait is the debounce. A new keystroke cancels this job before the wait
            // ends.
            delay(400L)
            var matched = false
            _state.update { current ->
                val explicitOrigin = current.replayFrom != null || current.selectedFromId != null
                // A surviving selection or replay point counts as the user's own choice, so
                // auto-matching does not replace it.
                if (explicitOrigin) {
                    current
                } else {
                    val preferCity = AddressFormat.cityOf(current.toAddress)
                    // Only precise places are accepted, so text that matches just a city does not
                    // pin a point.
                    val place = matchPlace(current.places, current.fromAddress, preferCity)
                        ?.takeIf(::isPrecisePlace)
                    matched = place != null
                    current.copy(
                        selectedFromId = place?.id,
                        replayFrom = place?.let {
                            GeoPointDto(it.lat, it.lng, AddressFormat.cityFirst(it.name))
                        },
                    )
                }
            }
            // The route is refreshed only when a place was found. Otherwise the current route is
            // left as it is.
            if (matched) runCatching { refreshRoute(forceFit = true) }
        }
    }

    /** Поле «Куда»: после паузы в наборе (400 мс) подбирает точное место из списка,
     *  предпочитая город из адреса «Откуда». */
    fun onTo(value: String) {
        toMatchJob?.cancel()
        _state.update {
            // Выбранное место и подсказку replayTo оставляем, только если новый текст
            // к ним подходит.
            val selected = it.places
                .firstOrNull { place -> place.id == it.selectedToId }
            val fitsSelected = queryFitsPlace(selected, value)
            // id -2 marks the temporary destination Place, in line with resolvedTo.
            val fitsReplay = it.replayTo?.let { endpoint ->
                queryFitsPlace(
                    Place(
                        id = -2L,
                        name = endpoint.address,
                        lat = endpoint.lat,
                        lng = endpoint.lng,
                    ),
                    value,
                )
            } == true
            it.copy(
                toAddress = value,
                selectedToId = if (fitsSelected) it.selectedToId else null,
                replayTo = if (fitsReplay) it.replayTo else null,
            )
        }
        if (value.isBlank()) {
            viewModelScope.launch { runCatching { refreshRoute(forceFit = true) } }
            return
        }
        // Подбор запускается после паузы в наборе; предыдущий отменяется выше.
        toMatchJob = viewModelScope.launch {
            delay(400L)
            var matched = false
            _state.update { st ->
                if (st.replayTo != null || st.selectedToId != null) return@update st
                val match = matchPlace(st.places, st.toAddress, AddressFormat.cityOf(st.fromAddress))
                    ?.takeIf(::isPrecisePlace)
                matched = match != null
                st.copy(
                    selectedToId = match?.id,
                    replayTo = match?.let { place ->
                        // Адрес места приводим к виду «город первым».
                        GeoPointDto(place.lat, place.lng, AddressFormat.cityFirst(place.name))
                    },
                )
            }
            // Маршрут пересчитываем, только если место нашлось.
            if (matched) {
                runCatching { refreshRoute(forceFit = true) }
            }
        }
    }

    /** Откуда — выбор места из списка по id. */
    fun selectFrom(placeId: Long) {
        // Отменяем незавершённый подбор для «Откуда».
        fromMatchJob?.cancel()
        _state.update {
            // An id missing from places still becomes selectedFromId, while replayFrom becomes
            // null and the typed address is left unchanged.
            val place = it.places.firstOrNull { p -> p.id == placeId }
            val point = place?.let { p ->
                GeoPointDto(p.lat, p.lng, AddressFormat.cityFirst(p.name))
            }
            VizmiLog.i("from", "select id=$placeId ${point?.address} ${point?.lat},${point?.lng}")
            it.copy(
                selectedFromId = placeId,
                fromAddress = point?.address ?: it.fromAddress,
                replayFrom = point,
            )
        }
        // Пересчитываем маршрут с подгонкой карты.
        viewModelScope.launch { runCatching { refreshRoute(forceFit = true) } }
    }

    /** Очищает поле «Откуда» и пересчитывает маршрут. */
    fun clearFrom() {
        // Cancelling the debounce stops a pending match from refilling the origin just cleared.
        fromMatchJob?.cancel()
        _state.update {
            it.copy(
                selectedFromId = null,
                fromAddress = "",
                replayFrom = null,
            )
        }
        viewModelScope.launch { runCatching { refreshRoute(forceFit = true) } }
    }

    /**
     * Центрирует карту на пользователе: проверяет разрешения и включённость геолокации,
     * применяет известное положение и запрашивает свежее. При [resetPickup] сбрасывает
     * точку «Откуда».
     */
    @Suppress("MissingPermission")
    fun centerOnMe(resetPickup: Boolean = false) {
        val ctx = getApplication<Application>()
        val hasFine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough. With neither, only the message is shown and
        // the camera does not move.
        if (!hasFine && !hasCoarse) {
            _state.update {
                it.copy(message = "Разреши доступ к геолокации")
            }
            return
        }
        val lm = ctx.getSystemService(LocationManager::class.java)
        // A missing LocationManager counts as both providers being off.
        val gpsOn = lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
        val netOn = lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
        if (!gpsOn && !netOn) {
            _state.update {
                it.copy(message = "Включи геолокацию в телефоне")
            }
            return
        }
        // Сразу применяем известное положение.
        applyLocation(readGps())
        // И запрашиваем свежую фиксацию.
        requestFreshFix()
        // mapCenterNonce grows on every call to recenter the map. The "Ищу где ты…" message is set
        // while there is no fix, and applyLocation removes exactly that text on the first fix.
        _state.update {
            it.copy(
                mapCenterNonce = it.mapCenterNonce + 1,
                selectedFromId = if (resetPickup) null else it.selectedFromId,
                fromAddress = if (resetPickup) "" else it.fromAddress,
                replayFrom = if (resetPickup) null else it.replayFrom,
                message = if (!it.hasGps) "Ищу где ты…" else null,
            )
        }
    }

    fun selectTo(placeId: Long) {
        toMatchJob?.cancel()
        // MutableStateFlow.update may run its lambda more than once, so the var ends up holding
        // the result of the last run, which is the one applied.
        var selectedTo: GeoPointDto? = null
        _state.update { s ->
            val place = s.places.firstOrNull { it.id == placeId }
            selectedTo = place?.let { GeoPointDto(it.lat, it.lng, AddressFormat.cityFirst(it.name)) }
            VizmiLog.i("to", "select id=$placeId ${selectedTo?.address} ${selectedTo?.lat},${selectedTo?.lng}")
            s.copy(
                selectedToId = placeId,
                replayTo = selectedTo,
                toAddress = selectedTo?.address ?: s.toAddress,
            )
        }
        viewModelScope.launch { runCatching { refreshRoute(forceFit = true) } }
    }

    fun clearTo() {
        toMatchJob?.cancel()
        // Blank keys force the next refreshRoute to fetch again. The route is cleared directly
        // here instead of through refreshRoute.
        lastRouteKey = ""
        legKey = ""
        _state.update { s ->
            s.copy(
                selectedToId = null,
                replayTo = null,
                toAddress = "",
                pickerEpoch = s.pickerEpoch + 1,
                route = emptyList(),
                routeEtaText = null,
            )
        }
    }
    fun consumeMessage() = _state.update { it.copy(message = null) }

    /**
     * centerOnMe may set a warning and return without a fix. fillFromGps then throws "Сначала
     * включи геолокацию" when there is no GPS, and launchSafe shows that message instead.
     */
    fun useMyLocationAsFrom() = launchSafe { centerOnMe(resetPickup = false); fillFromGps(silent = false) }

    /**
     * Works only for passengers. Silent calls from the first fix are skipped once a fill has
     * happened or when the user already has an origin.
     */
    private suspend fun fillFromGps(silent: Boolean) {
        val s = _state.value
        if (s.session.role != UserRole.PASSENGER) return
        if (silent && (filledFromGps || s.selectedFromId != null || s.fromAddress.isNotBlank())) return
        if (!s.hasGps) {
            if (!silent) error("Сначала включи геолокацию")
            return
        }
        // A catalog place within 150 m wins and lends its coordinates. Otherwise the
        // reverse-geocoded address is used with the raw GPS position.
        val nearest = nearestPlace(s.myLat, s.myLng)
        val rawLabel = nearest?.name ?: ReverseGeocoder.address(s.myLat, s.myLng)
        val label = AddressFormat.cityFirst(rawLabel)
        // Set before the state update, so a later silent call does nothing even if this one's
        // result is then edited away.
        filledFromGps = true
        val from = GeoPointDto(
            nearest?.lat ?: s.myLat,
            nearest?.lng ?: s.myLng,
            label,
        )
        // A silent fill keeps any current message. An explicit request clears it.
        _state.update { it.copy(fromAddress = label, selectedFromId = nearest?.id, replayFrom = from, message = if (silent) it.message else null) }
    }

    /** Сопоставление свободного ввода с известным каталогом; без совпадения точка не ставится. */
    private fun matchPlace(places: List<Place>, raw: String, preferCity: String? = null): Place? {
        // The order of preference is: a whole-name match, then a same-street entry that agrees on
        // whether a house is given, then a street-only entry. Within each group, rankPlace puts
        // the preferred city first.
        val text = raw.trim()
        if (text.isBlank()) return null
        val city = AddressFormat.cityOf(text) ?: preferCity
        val street = AddressFormat.streetLine(text)
        if (street.isBlank()) return null
        // A house marker in the street part decides whether house entries or street-only entries
        // count as the same-street match.
        val wantsHouse = street.contains(", д.") || street.contains(" д.")
        val fullName = places.filter {
            // The whole name is compared both in cityFirst form and as raw text, ignoring case.
            AddressFormat.cityFirst(it.name).equals(AddressFormat.cityFirst(text), true) || it.name.equals(text, true)
        }
        val fullHit = fullName.sortedBy { rankPlace(city, it) }.firstOrNull()
        val sameStreet = places.filter { sameStreet(street, it) && it.name.contains(", д.") == wantsHouse }
        val exactHit = sameStreet.sortedBy { rankPlace(city, it) }.firstOrNull()
        val streetHit = places.filter { sameStreet(street, it) && !it.name.contains(", д.") }
        // sortedBy is stable, so places with equal rank keep their catalog order.
        val best = fullHit ?: exactHit ?: streetHit.sortedBy { rankPlace(city, it) }.firstOrNull() ?: return null
        if (best.name.contains(", д.")) return best
        // A street-level match is rejected when the catalog also holds houses on that street.
        val bestStreet = best.name.substringBefore(", д.").trim()
        // Example: with entries "A, ул. Б" and "A, ул. Б, д. 3", a match on the first gives
        // bestStreet "A, ул. Б". That equals the prefix of the second entry, so null is returned.
        if (places.any { it.name.contains(", д.") && it.name.substringBefore(", д.").trim() == bestStreet }) return null
        return best
    }

    /**
     * 0 means the place's city equals the wanted city. 1 means no city is wanted. 2 covers any
     * other city, or a place without a city when a city is wanted.
     */
    private fun rankPlace(city: String?, place: Place): Int {
        val pc = AddressFormat.cityOf(place.name)
        if (city != null && pc.equals(city, true)) return 0
        if (city == null) return 1
        return 2
    }

    private fun sameStreet(street: String, place: Place): Boolean = AddressFormat.streetLine(place.name).equals(street, true)

    /**
     * A place qualifies when it has a street part, and either has a city or names a street or
     * station, and its street part does not equal its city (compared ignoring case).
     */
    private fun isPrecisePlace(place: Place): Boolean {
        val city = AddressFormat.cityOf(place.name)
        val street = AddressFormat.streetLine(place.name)
        if (street.isBlank()) return false
        if (city == null && !place.name.contains("ул", true) && !place.name.contains("вокзал", true)) return false
        return !street.equals(city ?: "", true)
    }

    /**
     * The replay point is used when the text is blank or still fits it. Otherwise the origin is
     * resolved from selection or text and converted to a point with a cityFirst address.
     */
    private fun pinnedFrom(s: VizmiUiState): GeoPointDto? {
        s.replayFrom?.let { replay ->
            if (s.fromAddress.isBlank() || queryFitsPlace(Place(-1L, replay.address, replay.lat, replay.lng), s.fromAddress)) return replay
        }
        resolvedFrom(s)?.let { return GeoPointDto(it.lat, it.lng, AddressFormat.cityFirst(it.name)) }
        return null
    }

    /**
     * Unlike the origin, a blank destination field does not by itself keep the replay point. It is
     * also kept when both addresses have the same cityFirst form.
     */
    private fun pinnedTo(s: VizmiUiState): GeoPointDto? {
        s.replayTo?.let { replay ->
            if (s.toAddress.isBlank() || queryFitsPlace(Place(-2L, replay.address, replay.lat, replay.lng), s.toAddress) ||
                AddressFormat.cityFirst(replay.address).equals(AddressFormat.cityFirst(s.toAddress), true)
            ) return replay
        }
        resolvedTo(s)?.let { return GeoPointDto(it.lat, it.lng, AddressFormat.cityFirst(it.name)) }
        return null
    }

    /**
     * Both strings are lowercased in cityFirst form. An exact match or a name prefix passes at
     * once. Otherwise the street parts must match by prefix, and the cities, when both are
     * present, must be equal.
     */
    private fun queryFitsPlace(place: Place?, query: String): Boolean {
        if (place == null || query.isBlank()) return false
        val qFull = AddressFormat.cityFirst(query).lowercase().trim()
        val nameFull = AddressFormat.cityFirst(place.name).lowercase().trim()
        if (nameFull == qFull) return true
        if (nameFull.startsWith(qFull)) return true
        val nameStreet = AddressFormat.streetLine(nameFull)
        val qStreet = AddressFormat.streetLine(qFull)
        val nameCity = AddressFormat.cityOf(nameFull)
        val qCity = AddressFormat.cityOf(qFull)
        // A name without a street part distinct from the whole name cannot be matched at street
        // level.
        if (nameStreet.isBlank() || nameStreet.equals(nameFull, true)) return false
        if (qCity != null && nameCity != null && !qCity.equals(nameCity, true)) return false
        if (qStreet.isBlank()) return false
        return nameStreet.startsWith(qStreet)
    }

    /**
     * Resolution order: the replay point (named "Посадка" when its address is blank), then the
     * selected place if the text still fits it, then a fresh catalog match that prefers the
     * destination's city.
     */
    private fun resolvedFrom(s: VizmiUiState): Place? {
        val replay = s.replayFrom
        if (replay != null &&
            (queryFitsPlace(
                Place(id = -1, name = replay.address, lat = replay.lat, lng = replay.lng),
                s.fromAddress,
            ) || s.fromAddress.isBlank())
        ) {
            return Place(
                id = -1,
                name = replay.address.ifBlank { "Посадка" },
                lat = replay.lat,
                lng = replay.lng,
            )
        }
        val id = s.selectedFromId
        val selected = s.places.find { it.id == id }
        if (queryFitsPlace(selected, s.fromAddress)) return selected
        return matchPlace(s.places, s.fromAddress, AddressFormat.cityOf(s.toAddress))
    }

    /**
     * Same order as resolvedFrom, but the blank-text shortcut is absent, and a replay point is
     * also accepted when the cityFirst forms are equal.
     */
    private fun resolvedTo(s: VizmiUiState): Place? {
        val replay = s.replayTo
        if (replay != null &&
            (
                queryFitsPlace(
                    Place(id = -2, name = replay.address, lat = replay.lat, lng = replay.lng),
                    s.toAddress,
                ) ||
                    AddressFormat.cityFirst(replay.address)
                        .equals(AddressFormat.cityFirst(s.toAddress), ignoreCase = true)
                )
        ) {
            return Place(
                id = -2,
                name = replay.address.ifBlank { "Куда" },
                lat = replay.lat,
                lng = replay.lng,
            )
        }
        val id = s.selectedToId
        val selected = s.places.find { it.id == id }
        if (queryFitsPlace(selected, s.toAddress)) return selected
        return matchPlace(s.places, s.toAddress, AddressFormat.cityOf(s.fromAddress))
    }

    /** Nearest saved place, only if it lies within 150 m of the given point. */
    private fun nearestPlace(lat: Double, lng: Double): Place? {
        // An empty places list gives null. Otherwise the closest place is taken first and only
        // then tested against the limit.
        val place = _state.value.places.minByOrNull {
            RouteService.haversineKm(lat, lng, it.lat, it.lng)
        } ?: return null
        val meters = RouteService.haversineKm(lat, lng, place.lat, place.lng) * 1000
        // Example: 0.12 km becomes 120 m and is kept; 0.2 km becomes 200 m and gives null.
        return place.takeIf { meters <= 150 }
    }

    private fun isPlaceholderAddress(value: String): Boolean {
        val v = value.trim().lowercase()
        return v.isEmpty() ||
            v == "где я сейчас" ||
            v == "текущее местоположение" ||
            v == "где я"
    }

    fun register() = launchSafe {
        val s = _state.value
        require(s.nameInput.isNotBlank()) { "Укажи имя" }
        // Lengths count raw characters, so spaces and symbols count toward the minimum of five for
        // the phone.
        require(s.phoneInput.length >= 5) { "Укажи телефон" }
        require(s.emailInput.contains("@")) { "Укажи почту" }
        require(s.passwordInput.length >= 6) { "Пароль от 6 символов" }
        // Without a role confirmRoles says so, and nothing is sent.
        if (!s.wantPassenger && !s.wantDriver) return@launchSafe confirmRoles()
        // The plate is sent trimmed. The password is sent untrimmed, as typed.
        val reg = repo.register(
            s.nameInput.trim(),
            s.phoneInput.trim(),
            s.emailInput.trim(),
            s.passwordInput,
            s.wantPassenger,
            s.wantDriver,
            s.plateInput.trim(),
            "",
        )
        // The address returned by the server replaces the email draft, and verifyEmail later reads
        // that draft.
        _state.update {
            it.copy(
                message = "Код отправили на ${reg.email}",
                awaitingCode = true,
                emailInput = reg.email,
            )
        }
    }

    fun verifyEmail() = launchSafe {
        val s = _state.value
        // Only the length is checked, so four characters of any kind pass here.
        require(s.codeInput.length == 4) { "Введи 4 цифры из письма" }
        val session = repo.verifyEmail(
            email = s.emailInput.trim(),
            code = s.codeInput.trim(),
        )
        // Phone comes from the input, and plate comes from the input or else the server, before
        // persist merges them with stored values.
        persist(
            session.copy(
                phone = s.phoneInput.trim(),
                plate = s.plateInput.trim().ifBlank { session.plate },
            ),
        )
        _state.update { it.copy(awaitingCode = false) }
        settleRoleAfterAuth()
    }

    fun saveCar() = launchSafe {
        val s = _state.value
        // Read before the update, so the message can tell a first car setup from an edit.
        val wasDriver = s.session.canDriver
        require(s.plateInput.isNotBlank()) { "Укажи госномер" }
        require(s.carDescInput.isNotBlank()) { "Опиши машину" }
        val session = repo.updateCar(
            token = s.session.token,
            plate = s.plateInput.trim(),
            description = s.carDescInput.trim(),
            body = s.carBodyInput,
            seats = s.carSeatsInput,
            childSeats = s.carChildInput,
            carClass = s.carClassInput,
        )
        // canDriver is forced to true locally whatever the server returned, and the phone is kept
        // from the current session.
        persist(
            session.copy(
                phone = s.session.phone,
                plate = s.plateInput.trim(),
                canDriver = true,
            ),
        )
        _state.update {
            it.copy(
                message = if (wasDriver) {
                    "Профиль машины сохранён"
                } else {
                    "Теперь можно возить. Меню → Сменить роль — выход на линию."
                },
                showCarProfile = false,
            )
        }
    }

    fun saveProfile() = launchSafe {
        val s = _state.value
        require(s.nameInput.isNotBlank()) { "Укажи имя" }
        require(s.phoneInput.length >= 5) { "Телефон остаётся на этом телефоне — укажи его" }
        // The server receives an empty phone. The phone typed in is kept only in the local session
        // through persist.
        val updated = repo.updateProfile(
            token = s.session.token,
            name = s.nameInput.trim(),
            phone = "",
            email = s.emailInput.trim(),
        )
        persist(
            updated.copy(
                phone = s.phoneInput.trim(),
                plate = s.session.plate,
            ),
        )
        _state.update { it.copy(message = "Профиль сохранён", showProfile = false) }
    }

    fun uploadPhoto(kind: String, jpeg: ByteArray) = launchSafe {
        require(jpeg.isNotEmpty()) { "Не выбрано фото" }
        // Blank URLs in the answer do not erase the current ones, so uploading one kind keeps the
        // other photo.
        val remote = repo.uploadPhoto(_state.value.session.token, kind, jpeg)
        val cur = _state.value.session
        persist(
            cur.copy(
                avatarUrl = remote.avatarUrl.ifBlank { cur.avatarUrl },
                carPhotoUrl = remote.carPhotoUrl.ifBlank { cur.carPhotoUrl },
            )
        )
        _state.update {
            // Any kind other than "car" is reported as a profile photo.
            it.copy(
                message = if (kind == "car") "Фото машины сохранено" else "Фото профиля сохранено",
            )
        }
    }

    fun changePassword(oldPassword: String, newPassword: String) {
        launchSafe {
            require(oldPassword.isNotBlank()) { "Введи текущий пароль" }
            require(newPassword.length >= 6) { "Новый пароль от 6 символов" }
            repo.changePassword(_state.value.session.token, oldPassword, newPassword)
            _state.update { it.copy(message = "Пароль изменён") }
        }
    }

    fun deleteAccount(password: String) {
        launchSafe {
            require(password.isNotBlank()) { "Введи пароль" }
            repo.deleteAccount(_state.value.session.token, password)
            // bounceToLogin clears the stored session and resets the state, keeping only the email
            // and the settings.
            bounceToLogin("Учётка удалена")
        }
    }

    fun login() {
        launchSafe {
            val value = _state.value
            // The require texts are the messages launchSafe shows when the check fails.
            require(value.emailInput.contains("@")) { "\u041f\u043e\u0447\u0442\u0430" }
            require(value.passwordInput.isNotBlank()) { "\u041f\u0430\u0440\u043e\u043b\u044c" }
            val session = repo.login(value.emailInput.trim(), value.passwordInput)
            // Phone and plate are kept from the locally stored session.
            persist(session.copy(phone = store.load().phone, plate = store.load().plate))
            // settleRoleAfterAuth then either starts polling or picks the only available role.
            _state.update { it.copy(loginMode = true) }
            settleRoleAfterAuth()
        }
    }

    fun cancelDriverPlate() {
        _state.update { it.copy(message = null, needDriverPlate = false) }
    }

    fun chooseRole(role: UserRole) {
        launchSafe {
            val value = _state.value
            val session = value.session
            // The plate is taken from the live input, then from the session, then from the stored
            // session.
            val plate = value.plateInput.trim()
                .ifBlank { session.plate }
                .ifBlank { store.load().plate }
            // A driver cannot be chosen without a plate: ask for it first.
            if (role == UserRole.DRIVER && plate.isBlank()) {
                _state.update { it.copy(message = null, needDriverPlate = true) }
                return@launchSafe
            }
            // The server's session is merged below because fields it leaves blank or zero would
            // otherwise overwrite known values.
            val fresh = repo.setRole(session.token, role, plate)
            // Merge the server answer with what is already known locally.
            persist(
                fresh.copy(
                    userId = session.userId.takeIf { it != 0L } ?: fresh.userId,
                    token = session.token.ifBlank { fresh.token },
                    name = session.name.ifBlank { fresh.name },
                    phone = session.phone.ifBlank { fresh.phone },
                    canPassenger = fresh.canPassenger || session.canPassenger,
                    canDriver = fresh.canDriver || session.canDriver,
                    plate = plate.ifBlank { session.plate },
                    carDescription = fresh.carDescription.ifBlank { session.carDescription },
                    carBody = fresh.carBody.ifBlank { session.carBody },
                    carSeats = if (fresh.carSeats > 0) fresh.carSeats else session.carSeats,
                    carChildSeats = fresh.carChildSeats,
                    carClass = fresh.carClass.ifBlank { session.carClass },
                )
            )
            // Clear the order, cached route and leg data of the previous role before polling again.
            lastRouteKey = ""
            legKey = ""
            legPoints = emptyList()
            // After the reset, the first poll in the new role only records the pending orders and
            // raises no alerts.
            resetPendingSeed()
            _state.update {
                it.copy(
                    activeOrder = null,
                    route = emptyList(),
                    routeEtaText = null,
                    routeProgress = 0f,
                    showRoleSwitch = false,
                    needDriverPlate = false,
                )
            }
            // Places are reloaded and the poll restarted with the new role's interval. persist
            // above has already triggered one load of places.
            loadPlaces()
            startPolling()
        }
    }

    fun switchRole() {
        askSwitchRole()
    }

    fun confirmSwitchRole(role: UserRole) {
        _state.update { it.copy(showRoleSwitch = false) }
        // Picking the current role only closes the dialog.
        if (role == _state.value.session.role) return
        chooseRole(role)
    }

    fun logout() {
        bounceToLogin(null)
    }

    fun setOnline(online: Boolean) {
        launchSafe {
            // error() throws IllegalStateException with text containing "подписк", so launchSafe
            // treats it as a subscription error and opens the subscribe sheet again.
            if (online && !_state.value.session.driverSubActive()) {
                _state.update { it.copy(driverOnline = false) }
                openSubscribe()
                error("Нужна подписка водителя. Оформите тариф, чтобы выйти на линию.")
            }
            _state.update { it.copy(driverOnline = online) }
            // ping reports the new online flag and can refresh the subscription through applySub,
            // which is why the check below is repeated.
            ping()
            // Checked again after ping(), which may change the session; a lapsed subscription sets
            // driverOnline back to false and throws.
            if (online && !_state.value.session.driverSubActive()) {
                _state.update { it.copy(driverOnline = false) }
                openSubscribe()
                error("Нужна подписка водителя. Оформите тариф, чтобы выйти на линию.")
            }
        }
    }

    fun createOrder() = launchSafe {
        val s = _state.value
        // A destination is required. Without an origin pin, only placeholder text is allowed, and
        // the order then starts at the GPS position or the catalog place within 150 m of it.
        val dest = resolvedTo(s) ?: throw IllegalArgumentException("Выбери, куда едем")
        val from = pinnedFrom(s)
            ?: run {
                require(isPlaceholderAddress(s.fromAddress)) { "Выбери «Откуда» из списка" }
                val nearest = nearestPlace(s.myLat, s.myLng)
                val addr = AddressFormat.cityFirst(
                    nearest?.name ?: ReverseGeocoder.address(s.myLat, s.myLng),
                )
                GeoPointDto(
                    lat = nearest?.lat ?: s.myLat,
                    lng = nearest?.lng ?: s.myLng,
                    address = addr,
                )
            }
        val toPin = pinnedTo(s)
            ?: GeoPointDto(dest.lat, dest.lng, AddressFormat.cityFirst(dest.name))
        val text = s.wishInput.trim()
        // A positive fare typed in wins. Otherwise a price is read from the wish text. Example:
        // "дам 500 руб" gives 500, and "1000₽" gives 1000. A single digit before ₽ is not matched.
        val fare = if (s.wantFare > 0) s.wantFare
            else Regex("""(\d{2,5})\s*(₽|руб)""", RegexOption.IGNORE_CASE)
                .find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // Example: fare 500 with the wish "с ребёнком" is sent as "Желаемая цена: 500 ₽. с
        // ребёнком". A wish that already mentions the price is dropped after the prefix.
        val wishForApi = if (fare > 0) {
            buildString {
                append("Желаемая цена: $fare ₽")
                if (text.isNotBlank() &&
                    !text.contains("желаемая цена", ignoreCase = true)
                ) {
                    append(". ")
                    append(text)
                }
            }
        } else text
        // Blank keys make the refreshRoute at the end fetch a new leg for the new order.
        lastRouteKey = ""
        legKey = ""
        VizmiLog.i(
            "order",
            "create fare=$fare from=${from.address} ${from.lat},${from.lng} to=${toPin.address} ${toPin.lat},${toPin.lng} wish=$wishForApi",
        )
        var order = repo.createOrder(
            s.session.token,
            from,
            toPin,
            wishForApi,
            OrderPrefs(s.wantBody, s.wantClass, s.wantSeats, s.wantChild, fare),
        )
        // Server coordinates with |lat| under 0.01 are replaced by the points built locally.
        val goodFrom = if (kotlin.math.abs(order.from.lat) < 0.01) from else order.from
        val goodTo = if (kotlin.math.abs(order.to.lat) < 0.01) toPin else order.to
        val apiFare = order.offeredFare().takeIf { it > 0 } ?: fare
        order = order.copy(
            from = goodFrom,
            to = goodTo,
            wantFare = apiFare,
            wish = order.wish.ifBlank { wishForApi },
        )
        VizmiLog.i(
            "order",
            "saved id=${order.id} fare=${order.wantFare} wish=${order.wish} from=${order.from.lat},${order.from.lng} to=${order.to.lat},${order.to.lng}",
        )
        // The distance in the message is straight-line, not road distance. Example text: "Заявка
        // №12 · 500 ₽ · 3.4 км".
        val routeKm = RouteService.haversineKm(from.lat, from.lng, toPin.lat, toPin.lng)
        _state.update {
            val wantFare = if (fare > 0) fare else it.wantFare
            it.copy(
                activeOrder = order,
                wishInput = text,
                wantFare = wantFare,
                message = buildString {
                    append("Заявка №${order.id}")
                    if (fare > 0) append(" · $fare ₽")
                    append(" · ${"%.1f".format(Locale.US, routeKm)} км")
                },
            )
        }
        // This runs inside launchSafe, so a routing failure replaces the confirmation with the
        // error text even though the order is already in state.
        refreshRoute(forceFit = true)
    }

    /** Показывает маршрут ожидающей заявки. */
    fun previewPendingRoute(order: RideOrder) {
        // The cached leg is dropped so that when an order becomes active its leg is fetched fresh.
        // previewRouteOrder blocks paintRemaining, and for a driver without a trip it also blocks
        // refreshRoute.
        resetRouteCache()
        _state.update { it.copy(previewRouteOrder = order) }
        viewModelScope.launch {
            loadPendingRoute(order)
        }
    }

    fun accept(orderId: Long) = launchSafe {
        // A driver with a trip in progress cannot accept another order.
        if (_state.value.activeOrder?.isDriverTrip() == true) {
            throw IllegalArgumentException("Сначала отвези текущего пассажира")
        }
        val plate = _state.value.session.plate.ifBlank { _state.value.plateInput.trim() }
        require(plate.isNotBlank()) { "Госномер на этом телефоне — укажи в профиле машины" }
        val raw = repo.acceptOrder(_state.value.session.token, orderId, plate)
        val pending = _state.value.pending.find { it.id == orderId }
        // keepFare with the listed order keeps the fare and wish the driver saw, even if the
        // accept answer has them empty.
        var order = raw.keepFare(pending)
        // Missing coordinates in the answer (|lat| under 0.01) are replaced by both endpoints of
        // the listed order.
        if (kotlin.math.abs(order.from.lat) < 0.01 && pending != null) {
            order = order.copy(from = pending.from, to = pending.to)
        }
        VizmiLog.i(
            "accept",
            "id=${order.id} from=${order.from.lat},${order.from.lng} to=${order.to.lat},${order.to.lng} my=${_state.value.myLat},${_state.value.myLng}",
        )
        // Clearing the cache and the route makes refreshRoute fetch the pickup leg from scratch.
        resetRouteCache()
        _state.update {
            it.copy(
                activeOrder = order,
                pending = it.pending.filterNot { o -> o.id == orderId },
                route = emptyList(),
                routeEtaText = null,
                previewRouteOrder = null,
            )
        }
        refreshRoute(forceFit = true)
    }

    fun sendDelayNote(note: String) {
        launchSafe {
            val o = _state.value.activeOrder ?: return@launchSafe
            if (!o.canTripNote) throw IllegalArgumentException("Писать можно только до начала поездки. Если срочно — запроси звонок")
            // The text is trimmed and cut to TripNotes.MAX_LEN before the blank check, so text
            // that is only whitespace is rejected.
            val text = note.trim().take(TripNotes.MAX_LEN)
            if (text.isBlank()) throw IllegalArgumentException("Напиши пару слов")
            // The role decides the side: a passenger's note counts toward, and is stamped into,
            // the pax fields; a driver's note goes into the delay fields.
            val iAmPax = _state.value.session.role == UserRole.PASSENGER
            // Не больше 4 сообщений от каждой стороны по заказу.
            val count = if (iAmPax) o.paxNoteCount else o.delayNoteCount
            if (count >= TripNotes.MAX_PER_SIDE) throw IllegalArgumentException("Лимит сообщений по заказу. Если срочно — запроси звонок")
            val updated = repo.sendDelayNote(
                _state.value.session.token, o.id, text, iAmPax
            )
            // Если сервер не вернул время сообщения, подставляем локальное.
            val nowMs = System.currentTimeMillis()
            // The local clock text uses the device time zone. It is applied only when the server
            // returned a blank clock.
            val hhmm = SimpleDateFormat("HH:mm", Locale("ru")).format(Date(nowMs))
            val stamped = if (iAmPax) updated.copy(
                paxNoteAt = updated.paxNoteAt.takeIf { it > 0 } ?: nowMs,
                paxClock = updated.paxClock.ifBlank { hhmm }
            ) else updated.copy(
                delayNoteAt = updated.delayNoteAt.takeIf { it > 0 } ?: nowMs,
                delayClock = updated.delayClock.ifBlank { hhmm }
            )
            _state.update {
                it.copy(
                    activeOrder = stamped,
                    message = if (iAmPax) "Водитель увидит сообщение" else "Пассажир увидит сообщение"
                )
            }
        }
    }

    fun requestCall() {
        launchSafe {
            val s = _state.value
            val iAmPax = s.session.role == UserRole.PASSENGER
            val o = s.activeOrder ?: return@launchSafe
            // A driver can ask only on an order that isDriverTrip accepts. A passenger can ask on
            // any active order.
            if (!iAmPax && !o.isDriverTrip()) return@launchSafe
            // Телефон берём из сессии, затем из поля ввода, затем из сохранённой сессии.
            val raw = s.session.phone.ifBlank { s.phoneInput }.ifBlank { store.load().phone }.trim()
            // Fewer than five characters is treated as no phone, and the request is not sent.
            if (raw.length < 5) {
                throw IllegalArgumentException("Сначала укажи телефон в профиле — он уйдёт только на этот заказ")
            }
            val updated = repo.requestCall(
                s.session.token, o.id, raw, iAmPax
            )
            _state.update {
                it.copy(
                    activeOrder = updated.keepFare(it.activeOrder),
                    message = "Номер отправили второй стороне"
                )
            }
        }
    }

    fun advanceOrder() {
        launchSafe {
            val order = _state.value.activeOrder ?: return@launchSafe
            // Only ACCEPTED, ARRIVED and IN_TRIP advance. Any other status returns without a
            // server call.
            val next = when (order.status) {
                OrderStatus.ACCEPTED -> OrderStatus.ARRIVED
                OrderStatus.ARRIVED -> OrderStatus.IN_TRIP
                OrderStatus.IN_TRIP -> OrderStatus.COMPLETED
                else -> return@launchSafe
            }
            VizmiLog.i("advance", "id=${order.id} ${order.status} -> $next")
            val updated = repo.updateOrder(_state.value.session.token, order.id, next.name).keepFare(order)
            // Сервер не принял переход — не показываем новый статус.
            if (updated.status != next) {
                throw IllegalArgumentException("Сервер оставил статус ${updated.status}")
            }
            // Each transition changes the leg, so the cached polyline is dropped before the state
            // changes.
            resetRouteCache()
            _state.update {
                it.copy(
                    activeOrder = if (updated.status == OrderStatus.COMPLETED) null else updated,
                    ratePassengerOrder = if (next == OrderStatus.COMPLETED) updated else it.ratePassengerOrder,
                    message = when (next) {
                        OrderStatus.ARRIVED -> "Вы на месте. Пассажир видит «машина прибыла»"
                        OrderStatus.IN_TRIP -> "Поехали"
                        OrderStatus.COMPLETED -> "Поездка завершена"
                        else -> null
                    },
                    // Геометрия от водителя больше не нужна.
                    route = if (next == OrderStatus.COMPLETED) emptyList() else it.route,
                    routeEtaText = if (next == OrderStatus.COMPLETED) null else it.routeEtaText,
                )
            }
            if (next != OrderStatus.COMPLETED) {
                // Продолжаем следить за заказом после перехода.
                viewModelScope.launch { refreshRouteAfterAdvance() }
            }
        }
    }

    fun cancelOrder() {
        launchSafe {
            val o = _state.value.activeOrder ?: return@launchSafe
            val result = repo.cancelOrder(_state.value.session.token, o.id)
            lastRouteKey = ""
            legKey = ""
            _state.update {
                it.copy(
                    activeOrder = null, route = emptyList(), routeEtaText = null,
                    pickerEpoch = it.pickerEpoch + 1,
                    // The fee is named only when there is one; the counters always follow.
                    message = buildString {
                        append("Заказ отменён")
                        if (result.feeRub > 0) append(" · штраф ${result.feeRub} ₽")
                        append(" · отмен: ${result.cancelCount}, сегодня ${result.cancelToday}")
                    },
                )
            }
        }
    }

    fun releaseOrder() = launchSafe {
        val order = _state.value.activeOrder ?: return@launchSafe
        // canRelease is checked before the call, so a refused release sends nothing and shows the
        // text.
        require(order.canRelease) { "После начала поездки отказаться нельзя" }
        repo.releaseOrder(_state.value.session.token, order.id)
        lastRouteKey = ""
        legKey = ""
        _state.update {
            it.copy(
                activeOrder = null,
                route = emptyList(),
                routeEtaText = null,
                message = "Заявка снова в поиске",
            )
        }
    }

    fun markNoShow() = launchSafe {
        val order = _state.value.activeOrder ?: return@launchSafe
        require(order.canRelease) { "После начала поездки так закрыть нельзя" }
        // Unlike releaseOrder, this uses resetRouteCache, which also drops legPoints and the
        // reroute timers.
        repo.markNoShow(_state.value.session.token, order.id)
        resetRouteCache()
        _state.update {
            it.copy(
                activeOrder = null,
                route = emptyList(),
                routeEtaText = null,
                message = "Заказ закрыт",
            )
        }
    }

    /**
     * Either permission is enough. Without both, nothing starts, and tick calls this again on each
     * poll while no listener exists.
     */
    fun refreshLocation() {
        val app = getApplication<Application>()
        val fine = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return
        // Сначала кэшированная точка, потом непрерывные обновления.
        applyLocation(readGps())
        startLocationUpdates()
    }

    /**
     * Непрерывные обновления GPS раз в 400 мс. Источник:
     *  - fused (API 31+, если включён)
     *  - иначе gps
     */
    private fun startLocationUpdates() {
        // Only one listener is kept per view model. It is stored before the request, and onCleared
        // removes it.
        if (locationListener != null) return
        val mgr = getApplication<Application>().getSystemService(LocationManager::class.java) ?: return
        val listener = LocationListener { loc -> applyLocation(loc) }
        locationListener = listener
        // The fused provider exists only from API 31 (S). Updates come every 400 ms with no
        // minimum distance, delivered on the main looper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            mgr.isProviderEnabled(LocationManager.FUSED_PROVIDER)
        ) {
            runCatching {
                mgr.requestLocationUpdates(
                    LocationManager.FUSED_PROVIDER, 400L, 0f, listener, Looper.getMainLooper(),
                )
            }
            return
        }
        runCatching {
            mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400L, 0f, listener, Looper.getMainLooper())
        }
    }

    /**
     * Запрос свежего fix у всех активных провайдеров (API 30+ — getCurrentLocation).
     */
    private fun requestFreshFix() {
        val app = getApplication<Application>()
        val mgr = app.getSystemService(LocationManager::class.java) ?: return
        val executor = ContextCompat.getMainExecutor(app)
        // The list keeps the order fused, gps, network, and contains only enabled providers.
        val providers = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                mgr.isProviderEnabled(LocationManager.FUSED_PROVIDER)
            ) add(LocationManager.FUSED_PROVIDER)
            if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
            if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
        }

        // Пробуем провайдеры по очереди: если текущий не дал точку (null или ошибка),
        // переходим к следующему; когда список кончился, а точки так и нет — подсказка.
        fun tryProvider(i: Int) {
            if (i >= providers.size) {
                if (!_state.value.hasGps) {
                    _state.update {
                        it.copy(message = "Не вижу точку. Выйди на открытое место или включи GPS")
                    }
                }
                return
            }
            runCatching {
                mgr.getCurrentLocation(providers[i], null, executor) { location ->
                    if (location != null) {
                        applyLocation(location)
                        // A fresh fix clears any message and recenters the map through
                        // mapCenterNonce.
                        _state.update { it.copy(message = null, mapCenterNonce = it.mapCenterNonce + 1) }
                    } else {
                        tryProvider(i + 1)
                    }
                }
            }.onFailure { tryProvider(i + 1) }
        }

        // getCurrentLocation exists from API 30 (R). Older devices ask every provider at once and
        // show no message when all fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && providers.isNotEmpty()) {
            // Цепочка fused->gps->network.
            tryProvider(0)
        } else {
            // API < 30 — разовый запрос у каждого провайдера.
            for (p in providers) {
                runCatching {
                    mgr.requestSingleUpdate(p, { loc -> applyLocation(loc) }, Looper.getMainLooper())
                }
            }
        }
    }

    /**
     * Точка входа любого нового GPS-fix'а: сглаживание в NavSmoother, привязка
     * к полилинии текущего участка и обновление состояния.
     */
    private fun applyLocation(loc: Location?) {
        loc ?: return
        // Read before the fix is applied, so only the first accepted fix recenters the map and
        // tries the silent origin fill.
        val wasNoFix = !_state.value.hasGps
        val accepted = nav.accept(
            loc,
            SystemClock.elapsedRealtime(),
            _state.value.hasGps,
        )
        // When NavSmoother rejects the fix, no snapping, state change, ping or reroute happens.
        if (!accepted) return
        // Привязка цели к полилинии участка: мягкий blend ведёт машинку по дороге.
        if (legPoints.size >= 2) {
            // The raw target, not the smoothed point, is snapped. Example: three fixes in a row
            // more than 48 m from the leg bring offRouteStreak to 3.
            val snap = RouteService.snapOnRoute(nav.tgtLat, nav.tgtLng, legPoints)
            if (snap != null) {
                nav.blendSnap(snap.lat, snap.lng, snap.distM)
                // Дальше 48 м от дороги — копим счётчик для пересчёта маршрута.
                offRouteStreak = if (snap.distM <= 48.0) 0 else offRouteStreak + 1
            }
        }
        val shownSpeed = nav.shownSpeed()
        if (wasNoFix) {
            // Первый fix — центрируем карту на машинке.
            _state.update {
                it.copy(
                    hasGps = true,
                    speedKmh = shownSpeed,
                    selfHeading = nav.heading,
                    myLat = nav.lat, myLng = nav.lng,
                    mapCenterNonce = it.mapCenterNonce + 1,
                    message = if (it.message == "Ищу где ты…") null else it.message,
                )
            }
            // The fill runs in a coroutine, while also() calls paintRemaining right away in the
            // same step.
            viewModelScope.launch { runCatching { fillFromGps(silent = true) } }
                .also { paintRemaining(nav.lat, nav.lng) }
        } else {
            // Последующие fix'ы не меняют центр карты.
            _state.update {
                it.copy(
                    hasGps = true,
                    speedKmh = shownSpeed,
                    message = if (it.message == "Ищу где ты…") null else it.message,
                )
            }
        }
        ensureGlide()
        // The target position is used for pings, so the server receives the latest fix rather than
        // the animated point.
        maybePingOnMove(nav.tgtLat, nav.tgtLng)
        // Несколько fix'ов подряд вне дороги — пересчитываем маршрут.
        if (offRouteStreak >= 3 && legPoints.size >= 2) {
            // A non-forced refresh is skipped while another holds routeMutex. The streak goes back
            // to 0 only when a new route is actually fetched.
            viewModelScope.launch {
                runCatching { refreshRoute(forceFit = false) }
            }
        }
    }

    private fun ensureGlide() {
        // At most one loop runs. It continues until cancelled, in onCleared or bounceToLogin.
        if (glideJob?.isActive == true) return
        glideJob = viewModelScope.launch {
            while (isActive) {
                delay(40) // 25 FPS
                if (nav.primed()) {
                    nav.tick(SystemClock.elapsedRealtimeNanos())
                    val sp = nav.shownSpeed()
                    // The state changes about 25 times a second while the smoother is primed, so
                    // observers see each frame.
                    _state.update { it.copy(myLat = nav.lat, myLng = nav.lng, selfHeading = nav.heading, speedKmh = sp) }
                    // Дорисовываем «пройденное» по ПЛАВНОЙ позиции, чтобы линия синхронно
                    // росла с машинкой покадрово.
                    paintRemaining(nav.lat, nav.lng)
                }
            }
        }
    }

    /**
     * Clears only the cached leg and timers, not the drawn route in state, so the next
     * refreshRoute fetches a new leg.
     */
    private fun resetRouteCache() {
        lastRouteKey = ""
        legKey = ""
        legPoints = emptyList()
        lastEtaLabel = ""
        offRouteStreak = 0
        lastRerouteAt = 0L
    }

    private fun paintRemaining(lat: Double, lng: Double) {
        val s = _state.value
        // A driver's preview of a pending order owns the drawn route, so the active leg is not
        // repainted over it.
        if (s.previewRouteOrder != null) return
        val active = s.activeOrder ?: return
        if (active.status !in setOf(OrderStatus.ACCEPTED, OrderStatus.ARRIVED, OrderStatus.IN_TRIP)) return
        if (legPoints.size < 2) return
        val snap = RouteService.snapOnRoute(lat, lng, legPoints) ?: return
        // слишком далеко от маршрута (>80 м) — не дорисовываем
        if (snap.distM > 80.0) return
        // подсадка водителя на линию к первой вершине остатка
        if (snap.remainPoints.size >= 2 && snap.distM < 30.0) {
            val (fy, fx) = snap.remainPoints[0]
            val (sy, sx) = snap.remainPoints[1]
            nav.alignToRoute(fy, fx, sy, sx, onRoute = true)
        }
        // The total is the larger of the fetched length and the snapped length, so progress stays
        // within 0..1.
        val total = max(legTotalM.toDouble(), max(snap.traveledM + snap.remainM, 1.0))
        // Within 12 m of the leg end counts as arrived: progress becomes 1, the route is emptied
        // and the ETA reads "на месте".
        val arrived = snap.remainM < 12.0
        // дотащился до точки подачи, а заказ всё ещё ACCEPTED с ETA «до подачи»
        // → сразу обновляем маршрут
        if (arrived && active.status == OrderStatus.ACCEPTED && lastEtaLabel == "до подачи") {
            viewModelScope.launch { runCatching { refreshRoute(forceFit = true) } }
            return
        }
        // Progress is capped at 0.99 until arrival, so a full bar appears only when the 12 m
        // threshold is reached.
        val progress = if (arrived) 1f else (snap.traveledM / total).toFloat().coerceIn(0f, 0.99f)
        // The remaining distance is divided by 0.42 km per minute. Example: 2100 m gives 2.1 /
        // 0.42 = 5 minutes, with at least 1 minute shown.
        val minsLeft = Math.max(1, (snap.remainM / 1000.0 / 0.42).roundToInt())
        val phase = lastEtaLabel.ifBlank { "по маршруту" }
        // Example: "≈ 5 мин до подачи · 2.1 км".
        val etaText = if (arrived) "на месте" else "≈ $minsLeft мин $phase · ${"%.1f".format(Locale.US, snap.remainM / 1000.0)} км"
        _state.update {
            it.copy(
                routeEtaText = etaText,
                routeProgress = progress,
                route = if (arrived) emptyList() else snap.remainPoints,
            )
        }
    }

    /**
     * The listener is registered with the system LocationManager, which outlives viewModelScope,
     * so it is removed here. Coroutines end with viewModelScope itself.
     */
    override fun onCleared() {
        val lm = getApplication<Application>().getSystemService(LocationManager::class.java)
        locationListener?.let { runCatching { lm?.removeUpdates(it) } }
        locationListener = null
        glideJob?.cancel()
        super.onCleared()
    }

    // ─── session / poll ─────────────────────────────────────────────────────────
    private fun startPolling() {
        // Drivers poll every 2.5 s. Passengers and any other role poll every 4 s. Failures other
        // than a dead session are ignored, and the loop continues.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // Поллинг не должен «молча» терять сессию: если сессия умерла —
                // сразу сообщение и на вход.
                runCatching { actionMutex.withLock { tick() } }.onFailure { e ->
                    if (isDeadSession(e)) bounceToLogin("Сессия устарела. Войди ещё раз.")
                }
                val delayMs = if (_state.value.session.role == UserRole.DRIVER) 2_500L else 4_000L
                delay(delayMs)
            }
        }
    }

    /**
     * Without a token nothing is polled. Each tick also restarts location updates if they were
     * never started.
     */
    private suspend fun tick() {
        if (_state.value.session.token.isBlank()) return

        if (locationListener == null) {
            refreshLocation()
        }
        val s = _state.value
        when (s.session.role) {
            UserRole.DRIVER -> {
                // onJob is true while the driver's order is being carried out. It also keeps pings
                // going when the driver is offline.
                val onJob = s.activeOrder?.status in setOf(
                    OrderStatus.ACCEPTED, OrderStatus.ARRIVED, OrderStatus.IN_TRIP
                )
                val shouldPing = s.driverOnline || onJob
                if (shouldPing) {
                    runCatching { ping() }
                        .onFailure { VizmiLog.i("driver", "ping fail: ${it.message}") }
                }
                // Three outcomes: a dead session goes to login and ends the tick, a subscription
                // error takes the driver offline with an empty list, and any other error keeps the
                // previous list.
                val pending = runCatching { repo.pendingOrders(s.session.token) }
                    .onFailure { VizmiLog.i("driver", "pending fail: ${it.message}") }
                    .getOrElse {
                        // Сессия умерла на сервере → на вход с понятным текстом.
                        if (isDeadSession(it)) { bounceToLogin("Сессия устарела. Войди ещё раз."); return }
                        // Подписка просрочена — это не «сессия устарела»: водитель уходит с линии.
                        if (isSubRequired(it)) {
                            _state.update { st -> st.copy(driverOnline = false) }
                            emptyList<RideOrder>()
                        } else s.pending
                    }
                // When the active-order call fails, a driver trip already held is kept, so a
                // network error does not end the trip on screen.
                val activeRaw = runCatching { repo.myActiveOrder(s.session.token) }
                    .onFailure { VizmiLog.i("driver", "active fail: ${it.message}") }
                    .getOrElse {
                        if (s.activeOrder?.isDriverTrip() == true) s.activeOrder else null
                    }
                // Only orders accepted by isDriverTrip stay active for the driver. Any other order
                // counts as none.
                val active = activeRaw?.takeIf { it.isDriverTrip() }
                // Ошибка сети не должна стирать других водителей из памяти.
                val drivers = runCatching {
                    withMotion(repo.nearbyDrivers(s.session.token, s.myLat, s.myLng))
                }.getOrDefault(s.drivers)
                val note = incomingNote(_state.value.activeOrder, active, asPassenger = false)
                val callRequested = incomingCall(s.activeOrder, active, asPassenger = false)
                // Alerts are raised before the state update, using the pending list just fetched.
                notifyNewOrders(pending, s.driverOnline, onJob)
                if (note != null) {
                    raiseAlert(
                        AlertEvent.PAX_MESSAGE, isDriver = true, s.driverOnline, onJob, "Пассажир", note
                    )
                }
                if (callRequested) {
                    raiseAlert(
                        AlertEvent.CALLBACK, isDriver = true, s.driverOnline, onJob,
                        "Просят перезвонить",
                        (active?.callPhone ?: "").ifBlank { "Запросили обратный звонок" },
                    )
                }
                // An order that disappears without reaching COMPLETED is reported as cancelled by
                // the passenger.
                val activeCancelled =
                    s.activeOrder != null && active == null && s.activeOrder.status != OrderStatus.COMPLETED
                if (activeCancelled) {
                    TripAlert.status(
                        getApplication<Application>(),
                        "Пассажир отменил",
                        "Можно брать другой заказ"
                    )
                }
                // The unrated passenger is fetched only when there is no active trip and no prompt
                // pending. A failure here is not caught locally, so startPolling's runCatching
                // absorbs it and this tick's state update is skipped.
                val ratePassengerOrder =
                    if (active != null || s.ratePassengerOrder != null) s.ratePassengerOrder
                    else repo.unratedPassenger(s.session.token)

                if (pending.isNotEmpty()) {
                    VizmiLog.i(
                        "driver",
                        "pending=${pending.size} fares=" +
                            pending.joinToString { "${it.id}:${it.offeredFare()}:${it.wish.take(40)}" }
                    )
                }

                _state.update { st ->
                    // Заказ пропал — кэш плеча больше не нужен.
                    val orderGone = st.activeOrder != null && active == null
                    if (orderGone) {
                        legPoints = emptyList()
                        legKey = ""
                    }
                    st.copy(
                        message = note?.let { "Пассажир: $it" }
                            ?: if (activeCancelled) "Пассажир отменил заказ" else st.message,
                        drivers = drivers,
                        activeOrder = active?.keepFare(st.activeOrder),
                        // Маршрут сбрасывается, только если нет превью-маршрута:
                        route = if (orderGone && st.previewRouteOrder == null) emptyList() else st.route,
                        routeEtaText = if (orderGone && st.previewRouteOrder == null) null else st.routeEtaText,
                        routeProgress = if (orderGone) 0f else st.routeProgress,
                        pending = pending.map { it.keepFare() },
                        ratePassengerOrder = ratePassengerOrder
                    )
                }
                if (active != null) {
                    viewModelScope.launch {
                        warmRoad()
                    }
                }
            }
            UserRole.PASSENGER -> {
                // These calls are not wrapped, so any failure ends the passenger tick before the
                // state update. startPolling then checks for a dead session.
                val drivers = withMotion(repo.nearbyDrivers(s.session.token, s.myLat, s.myLng))
                val myOrder = repo.myActiveOrder(s.session.token)
                val fresh = incomingNote(_state.value.activeOrder, myOrder, asPassenger = true)
                val driverCalled = incomingCall(s.activeOrder, myOrder, asPassenger = true)
                // The alert fires only on the poll where the same order first changes to ARRIVED,
                // so it is raised once per arrival.
                val arrived = s.activeOrder != null && myOrder != null &&
                    s.activeOrder.id == myOrder.id &&
                    s.activeOrder.status != OrderStatus.ARRIVED &&
                    myOrder.status == OrderStatus.ARRIVED
                val activeReady = myOrder?.status in setOf(OrderStatus.ACCEPTED, OrderStatus.ARRIVED, OrderStatus.IN_TRIP)
                if (arrived) {
                    // The text is the non-blank name and plate joined with " · ", or a default
                    // when both are blank.
                    val car = listOfNotNull(myOrder.driverName?.takeIf { it.isNotBlank() }, myOrder.driverPlate?.takeIf { it.isNotBlank() }).joinToString(" · ")
                    raiseAlert(
                        AlertEvent.CAR_ARRIVED, isDriver = false, false, true,
                        "Машина прибыла", car.ifBlank { "Водитель на месте" }
                    )
                }
                if (fresh != null) {
                    raiseAlert(
                        AlertEvent.DRIVER_MESSAGE, isDriver = false, false, activeReady,
                        "Водитель", fresh
                    )
                }
                if (driverCalled) {
                    raiseAlert(
                        AlertEvent.DRIVER_CALL, isDriver = false, false, activeReady,
                        "Водитель запрашивает звонок", (myOrder?.callPhone ?: "").ifBlank { "Просят перезвонить" }
                    )
                }

                // The same order falling back to PENDING after a driver trip means the driver
                // released it.
                val wasOnTrip = s.activeOrder != null &&
                    s.activeOrder.isDriverTrip() &&
                    myOrder != null &&
                    myOrder.id == s.activeOrder.id &&
                    myOrder.status == OrderStatus.PENDING
                if (wasOnTrip) {
                    TripAlert.status(getApplication<Application>(), "Водитель отказался", "Ищем другую машину")
                }

                // An unrated order is fetched only when there is no active order and no prompt
                // pending.
                val rateOrder =
                    if (myOrder != null || s.rateOrder != null) s.rateOrder
                    else repo.unratedOrder(s.session.token)

                // Заказ исчез незавершённым и без оценки — водитель не дождался.
                val cancelled = s.activeOrder != null &&
                    myOrder == null &&
                    s.activeOrder.status != OrderStatus.COMPLETED &&
                    s.activeOrder.status != OrderStatus.PENDING &&
                    rateOrder?.id != s.activeOrder.id
                if (cancelled) {
                    TripAlert.status(
                        getApplication<Application>(),
                        "Заказ закрыт",
                        "Водитель не дождался"
                    )
                }

                _state.update { st ->
                    // Заказ пропал — кэш плеча больше не нужен.
                    val orderGone = st.activeOrder != null && myOrder == null
                    if (orderGone) {
                        legPoints = emptyList()
                        legKey = ""
                    }
                    st.copy(
                        drivers = drivers,
                        activeOrder = myOrder?.keepFare(st.activeOrder),
                        // Заказ пропал или водитель отказался — старый маршрут больше не нужен:
                        route = if (orderGone || wasOnTrip) emptyList() else st.route,
                        routeEtaText = if (orderGone || wasOnTrip) null else st.routeEtaText,
                        routeProgress = if (orderGone || wasOnTrip) 0f else st.routeProgress,
                        message = if (arrived) "Машина прибыла"
                            else fresh?.let { "Водитель: $it" }
                            ?: if (wasOnTrip) "Водитель отказался. Ищем другую машину"
                            else if (cancelled) "Водитель не дождался"
                            else st.message,
                        rateOrder = rateOrder
                    )
                }
                // The passenger route is refreshed in the background on every tick, and
                // refreshRoute's own checks decide whether to fetch.
                viewModelScope.launch {
                    warmRoad()
                }
            }
            else -> return
        }
    }

    // Не даёт потерять цену и пожелание: пустые значения берутся из прежней версии заказа.
    private fun RideOrder.keepFare(prev: RideOrder? = null): RideOrder {
        // Example: a new fare of 0 with a previous fare of 500 gives 500. A blank wish takes the
        // previous wish, or "" when there is none.
        val f = offeredFare().takeIf { it > 0 } ?: (prev?.offeredFare() ?: 0)
        val w = wish.ifBlank { prev?.wish ?: "" }
        return copy(wantFare = f, wish = w)
    }

    /**
     * Only a change within the same order counts: the order is compared by id, and the note must
     * have a newer timestamp and be non-blank. The first poll that sees an order yields no note.
     */
    private fun incomingNote(prev: RideOrder?, next: RideOrder?, asPassenger: Boolean): String? {
        return next?.let {
            when {
                prev == null || prev.id != it.id -> null
                // Passengers read the driver's delay note; drivers read the passenger's note.
                asPassenger && it.delayNoteAt > prev.delayNoteAt && it.delayNote.isNotBlank() -> it.delayNote
                !asPassenger && it.paxNoteAt > prev.paxNoteAt && it.paxNote.isNotBlank() -> it.paxNote
                else -> null
            }
        }
    }

    /**
     * An alert needs the other side as caller, a non-blank phone, a key neither dismissed nor
     * already alerted, and a change on an order already seen. Recording lastCallAlertKey makes it
     * fire once.
     */
    private fun incomingCall(prev: RideOrder?, next: RideOrder?, asPassenger: Boolean): Boolean {
        if (next == null) return false
        val from = if (asPassenger) "driver" else "passenger"
        if (next.callFrom != from || next.callPhone.isBlank()) return false
        val key = "${next.id}|${next.callFrom}|${next.callPhone}"
        if (_state.value.suppressedCallKey == key) return false
        if (lastCallAlertKey == key) return false
        if (prev != null && prev.id == next.id) {
            if (prev.callFrom == from && prev.callPhone == next.callPhone) return false
            lastCallAlertKey = key
            return true
        }
        return false
    }

    private fun resetPendingSeed() { pendingSeeded = false; knownPendingIds = emptySet() }

    // Оповещение водителю о НОВЫХ заявках. Первый опрос — только запоминаем уже висящие заявки,
    // без оповещения.
    private fun notifyNewOrders(pending: List<ru.garreria.vizmi.data.model.RideOrder>, driverOnline: Boolean, onJob: Boolean) {
        val ids = pending.map { it.id }.toSet()
        val fresh = pending.filter { it.id !in knownPendingIds }
        val wasSeeded = pendingSeeded
        pendingSeeded = true
        knownPendingIds = ids
        if (!wasSeeded || fresh.isEmpty()) return
        // Текст: «NNN ₽ · адрес» (цена — только если указана).
        val first = fresh.first()
        val price = first.offeredFare()
        val cityStr = AddressFormat.cityFirst(first.to.address).ifBlank { "новая точка" }
        val title = if (fresh.size > 1) "Новые заявки (${fresh.size})" else "Новая заявка"
        val text = buildString {
            if (price > 0) append("$price ₽ · ")
            append(cityStr)
        }
        raiseAlert(AlertEvent.NEW_ORDER, isDriver = true, driverOnline, onJob, title, text)
    }

    // Оповещение через DriverAlerts с настройками из текущего состояния.
    private fun raiseAlert(event: AlertEvent, isDriver: Boolean, driverOnline: Boolean, onJob: Boolean, title: String, text: String) {
        val s = _state.value
        DriverAlerts.raise(getApplication(), event, s.alertWhen, s.alertHow, isDriver, driverOnline, onJob, title, text)
    }

    // Слепок водителей → слепок с курсом. heading ведём сами между опросами: угол от прошлой позиции к
    // новой, при остановке — держим последний курс.
    private fun withMotion(drivers: List<DriverPin>): List<DriverPin> = annotateEta(drivers).map { d ->
        val prevPos = lastDriverPos[d.userId]
        // A driver with no stored position gets 999 m, so it counts as moved and its position is
        // recorded.
        val movedM = if (prevPos == null) 999.0
            else RouteService.haversineKm(prevPos.first, prevPos.second, d.lat, d.lng) * 1000
        if (movedM < 18) { // сдвиг меньше 18 м — сохранённые позицию и курс не обновляем
            // prevPos is non-null in this branch, because a missing position always yields 999 m.
            val (pLat, pLng) = prevPos!!
            d.copy(prevLat = pLat, prevLng = pLng, heading = driverHeading[d.userId] ?: d.heading)
        } else {
            lastDriverPos[d.userId] = d.lat to d.lng
            // The bearing is taken from the last recorded point to the new one. The first sighting
            // keeps the stored or server heading.
            val h = prevPos?.let { CarMarkerIcon.bearing(it.first, it.second, d.lat, d.lng) }
                ?.also { driverHeading[d.userId] = it } ?: (driverHeading[d.userId] ?: d.heading)
            d.copy(heading = h)
        }
    }

    // ETA каждого водителя до опорной точки заказа: в поездке — до точки назначения, иначе — до точки
    // подачи (или выбранного места отправления, или своей позиции).
    private fun annotateEta(drivers: List<DriverPin>): List<DriverPin> {
        val s = _state.value
        val o = s.activeOrder
        // During a trip the target is the destination. Any other order targets its pickup point.
        // With no order, the resolved origin is used, else the user's own position.
        val ordPt = when {
            o != null && o.status == OrderStatus.IN_TRIP -> o.to.lat to o.to.lng
            o?.from != null -> o.from.lat to o.from.lng
            else -> (resolvedFrom(s)?.let { it.lat to it.lng }) ?: (s.myLat to s.myLng)
        }
        return drivers.map { d ->
            val eta = RouteService.etaMinutes(d.lat, d.lng, ordPt.first, ordPt.second)
            d.copy(etaMinutes = eta)
        }
    }

    internal suspend fun refreshRoute(forceFit: Boolean = false) {
        if (forceFit) {
            // A forced call waits for the lock. A background call leaves when the lock is held,
            // and the finally block releases it on every return path after locking.
            routeMutex.lock()
        } else if (!routeMutex.tryLock()) {
            return
        }
        try {
            val snapshot = _state.value
            // A driver previewing a pending order without a trip of their own keeps the preview
            // route untouched.
            if (snapshot.session.role == UserRole.DRIVER &&
                snapshot.previewRouteOrder != null &&
                snapshot.activeOrder?.isDriverTrip() != true
            ) {
                return
            }

            val order = snapshot.activeOrder
            val from = order?.from ?: pinnedFrom(snapshot)
            val to = order?.to ?: pinnedTo(snapshot)
            // The order's driver is preferred. Otherwise the first busy driver in the list is
            // used.
            val driverPin = snapshot.drivers.firstOrNull { it.userId == order?.driverId }
                ?: snapshot.drivers.firstOrNull { it.busy }
            val sLat: Double; val sLng: Double; val dLat: Double; val dLng: Double; val whyLabel: String
            when {
                order != null && order.status == OrderStatus.IN_TRIP -> {
                    if (snapshot.session.role == UserRole.DRIVER) {
                        sLat = snapshot.myLat
                        sLng = snapshot.myLng
                    } else {
                        // A passenger without a driver pin starts the trip leg from their own
                        // position.
                        sLat = driverPin?.lat ?: snapshot.myLat
                        sLng = driverPin?.lng ?: snapshot.myLng
                    }
                    dLat = order.to.lat; dLng = order.to.lng; whyLabel = "до назначения"
                }
                order != null && order.status == OrderStatus.ARRIVED -> {
                    sLat = order.from.lat; sLng = order.from.lng
                    dLat = order.to.lat; dLng = order.to.lng; whyLabel = "по маршруту"
                }
                order != null && order.status == OrderStatus.ACCEPTED -> {
                    // Within 120 m of the pickup point, measured from the user's own position, the
                    // ACCEPTED leg already targets the destination.
                    val atPickup =
                        RouteService.haversineKm(
                            snapshot.myLat, snapshot.myLng, order.from.lat, order.from.lng,
                        ) * 1000.0 < 120.0

                    if (snapshot.session.role == UserRole.DRIVER) {
                        sLat = snapshot.myLat
                        sLng = snapshot.myLng
                    } else {
                        // A passenger with no visible driver leaves the route unchanged.
                        val driver = driverPin ?: return
                        sLat = driver.lat
                        sLng = driver.lng
                    }
                    if (atPickup) {
                        dLat = order.to.lat; dLng = order.to.lng; whyLabel = "до назначения"
                    } else {
                        dLat = order.from.lat; dLng = order.from.lng
                        whyLabel = if (snapshot.session.role == UserRole.PASSENGER) "до вас" else "до подачи"
                    }
                }
                to == null || from == null -> {
                    // No usable points: clear the drawn route and its ETA
                    _state.update {
                        it.copy(
                            route = emptyList(),
                            routeEtaText = null,
                        )
                    }
                    return
                }
                else -> {
                    // With no order, the planned trip from the pinned origin to the pinned
                    // destination is drawn.
                    sLat = from.lat; sLng = from.lng
                    dLat = to.lat;   dLng = to.lng
                    whyLabel = "по маршруту"
                }
            }

            // Example: "42-ACCEPTED-до подачи". Without an order the key is "null-null-по
            // маршруту".
            val curLegKey = "${order?.id}-${order?.status}-$whyLabel"
            val executing = order != null &&
                order.status in setOf(
                    OrderStatus.ACCEPTED,
                    OrderStatus.ARRIVED,
                    OrderStatus.IN_TRIP,
                )
            // When the same active leg is cached and the car is on it, the cached polyline is
            // repainted instead of fetched.
            if (executing && curLegKey == legKey &&
                legPoints.size >= 2 && !forceFit && offRouteStreak < 3
            ) {
                lastEtaLabel = whyLabel
                paintRemaining(snapshot.myLat, snapshot.myLng)
                return
            }

            val sLatFmt = String.format(Locale.US, "%.5f", sLat)
            val sLngFmt = String.format(Locale.US, "%.5f", sLng)
            // Coordinates are rounded to 5 decimals, roughly a metre, so tiny GPS changes still
            // produce the same key.
            val curKey = "$sLatFmt,$sLngFmt,${String.format(Locale.US, "%.5f", dLat)},${String.format(Locale.US, "%.5f", dLng)},${order?.status}"

            val nowMs = System.currentTimeMillis()
            val movedM = RouteService.haversineKm(
                sLat, sLng, lastRerouteLat, lastRerouteLng,
            ) * 1000.0

            val distGate = if (executing) 220.0 else 80.0
            // For a planned trip, the fetch is skipped when the key is unchanged, the start moved
            // under 80 m and less than 15 s have passed.
            val geoUnchanged =
                !forceFit && !executing && curKey == lastRouteKey && movedM < distGate &&
                    nowMs - lastRerouteAt < 15000L
            if (geoUnchanged) return

            // During an order, the same leg is reused for up to 20 s after the last fetch unless
            // the car has gone off route.
            if (!forceFit && executing && curLegKey == legKey && offRouteStreak < 3 &&
                nowMs - lastRerouteAt < 20000L
            ) {
                lastEtaLabel = whyLabel
                paintRemaining(snapshot.myLat, snapshot.myLng)
                return
            }

            // A routing failure throws out of here. The lock is still released, and no cached
            // field has changed yet.
            val route = RouteService.route(sLat, sLng, dLat, dLng)
            val keyChanged = curKey != lastRouteKey
            if (keyChanged) {
                // A new key turns the fare hint back on, even after the user cleared their own
                // fare.
                fareHintHidden = false
            }
            lastRouteKey = curKey
            lastRerouteAt = nowMs
            lastRerouteLat = sLat
            lastRerouteLng = sLng
            lastEtaLabel = whyLabel
            offRouteStreak = 0
            legKey = curLegKey
            legPoints = route.points
            legTotalM = route.distanceM.coerceAtLeast(1)
            val statsLabel =
                "≈ ${route.minutes} мин $whyLabel · ${String.format(Locale.US, "%.1f", route.distanceM / 1000.0)} км"
            VizmiLog.i(
                "route",
                "$whyLabel start=$sLat,$sLng end=$dLat,$dLng m=${route.distanceM} $statsLabel",
            )
            _state.update {
                it.copy(
                    route = route.points,
                    routeEtaText = statsLabel,
                    routeProgress = if (!executing && order != null && order.status != OrderStatus.PENDING) {
                        (1.0f - route.distanceM.toFloat() / legTotalM).coerceIn(0.0f, 0.98f)
                    } else {
                        0f
                    },
                    fitNonce = if (!forceFit && !keyChanged) it.fitNonce else it.fitNonce + 1,
                    fareHintRub = if (fareHintHidden) 0 else RouteService.suggestFareRub(route.distanceM),
                )
            }
            if (executing) {
                // Painting right away trims the fresh leg to the car's position on the same pass.
                paintRemaining(snapshot.myLat, snapshot.myLng)
            }
        } finally {
            routeMutex.unlock()
        }
    }

    /**
     * Only drivers who are online or carrying out an order ping here. Example: 10 m moved after 2
     * s is skipped; 30 m moved, or 4 s passed, sends a ping.
     */
    private fun maybePingOnMove(lat: Double, lng: Double) {
        val cur = _state.value
        if (cur.session.role != UserRole.DRIVER) return
        val onOrder = cur.activeOrder?.status in setOf(OrderStatus.ACCEPTED, OrderStatus.ARRIVED, OrderStatus.IN_TRIP)
        if (!cur.driverOnline && !onOrder) return
        val now = System.currentTimeMillis()
        // Троттлинг: пингуем, если сдвинулись на ≥25 м или прошло ≥4 с с прошлого пинга
        val moved = RouteService.haversineKm(lat, lng, lastPingLat, lastPingLng) * 1000.0
        if (moved < 25.0 && (now - lastPingAt) < 4_000) return
        lastPingLat = lat
        lastPingLng = lng
        lastPingAt = now
        viewModelScope.launch { runCatching { ping() } }
    }

    private suspend fun ping() {
        // The state is read once, so both pings below use the same position and flags.
        val s = _state.value
        if (s.session.role != UserRole.DRIVER) return
        val onOrder = s.activeOrder?.status in setOf(OrderStatus.ACCEPTED, OrderStatus.ARRIVED, OrderStatus.IN_TRIP)
        val mayPing = s.driverOnline || onOrder
        // Подписка не активна и заказа нет — снимаем водителя с линии и сообщаем серверу оффлайн.
        if (mayPing && !s.session.driverSubActive() && !onOrder) {
            _state.update { it.copy(driverOnline = false) }
            runCatching {
                val snap = repo.pingDriver(s.session.token, s.myLat, s.myLng, false)
                applySub(snap)
            }
            return
        }
        val snap = repo.pingDriver(s.session.token, s.myLat, s.myLng, mayPing)
        applySub(snap)
        // После обновления подписки она могла закончиться — синхронизируем иконку
        val fresh = _state.value
        // The subscription may have just ended in applySub, so online status is dropped unless an
        // order is in progress.
        if (mayPing && !fresh.session.driverSubActive() && !onOrder) {
            _state.update { it.copy(driverOnline = false) }
        }
    }

    // Сглаживание поворота иконки с круговой интерполяцией (±180°)
    private fun blendHeading(from: Float, to: Float): Float {
        var delta = to - from
        while (delta > 180f) delta -= 360f
        while (delta < -180f) delta += 360f
        if (abs(delta) < 2f) return from
        return from + delta * 0.28f
    }

    /**
     * A session that already has a role just starts polling. Only a single capability is chosen
     * automatically; with both or neither, nothing is sent and polling is not started here.
     */
    private suspend fun settleRoleAfterAuth() {
        val s = _state.value.session
        if (s.role != UserRole.NONE) {
            startPolling()
            return
        }
        if (s.canPassenger && !s.canDriver) {
            val newSession = repo.setRole(s.token, UserRole.PASSENGER, "")
            persist(newSession.copy(phone = s.phone, plate = s.plate, canPassenger = true, canDriver = s.canDriver))
            startPolling()
        } else if (s.canDriver && !s.canPassenger) {
            val plateVal = _state.value.plateInput.trim().ifBlank { s.plate }.ifBlank { store.load().plate }
            // When no plate is known, the plate prompt is shown and the role is left unset.
            if (plateVal.isBlank()) {
                // Номера нет — просим водителя ввести его
                _state.update { it.copy(needDriverPlate = true) }
                return
            }
            val newSession = repo.setRole(s.token, UserRole.DRIVER, plateVal)
            persist(newSession.copy(phone = s.phone, plate = plateVal, canDriver = true))
            startPolling()
        }
    }

    /**
     * Returns early when nothing differs, which avoids persist and the places reload it triggers.
     */
    private fun applySub(snap: SubSnapshot) {
        // Снимок от сервера — источник правды о подписке водителя и пробном периоде.
        val cur = _state.value.session
        val paidUntil = snap.untilMs
        // Paid status is derived from untilMs against the current clock, not taken from the
        // server.
        val paid = paidUntil > System.currentTimeMillis()
        if (paid == cur.driverPaid && snap.plan == cur.driverPlan && paidUntil == cur.driverPaidUntilMs && snap.source == cur.subSource && snap.debugEnded == cur.debugEnded && snap.subRequired == cur.subRequired) return
        persist(cur.copy(driverPaid = paid, driverPlan = snap.plan, driverPaidUntilMs = paidUntil,
            subRequired = snap.subRequired,
            debugEnded = snap.debugEnded, subSource = snap.source))
    }

fun persist(s: Session) {
    // Пустые поля из ответа дополняем из памяти и сохранённой сессии
    val cur = _state.value.session
    val stored = store.load()
    val liveP = _state.value.plateInput.trim()
    val livePh = _state.value.phoneInput.trim()
    // Приоритет: то, что вернул сервер -> что в памяти -> последнее сохранённое -> живой ввод пользователя
    val ph = s.phone.ifBlank { cur.phone }.ifBlank { stored.phone }.ifBlank { livePh }
    val pl = s.plate.ifBlank { cur.plate }.ifBlank { stored.plate }.ifBlank { liveP }
    val av = s.avatarUrl.ifBlank { cur.avatarUrl }.ifBlank { stored.avatarUrl }
    val cp = s.carPhotoUrl.ifBlank { cur.carPhotoUrl }.ifBlank { stored.carPhotoUrl }
    val merged = s.copy(
        phone = ph,
        plate = pl,
        avatarUrl = av,
        carPhotoUrl = cp,
        driverPaid = s.driverPaidUntilMs > System.currentTimeMillis(),
        subRequired = s.subRequired,
        debugEnded = s.debugEnded,
        subSource = s.subSource,
    )
    // The merged session is saved before the state changes, so a crash in between still leaves the
    // stored copy up to date.
    store.save(merged)
    _state.update {
        // Non-blank live drafts win over the merged values, so typing is not overwritten by a
        // server answer.
        val livePlate = it.plateInput.ifBlank { merged.plate }
        val livePhone = it.phoneInput.ifBlank { merged.phone }
        it.copy(session = merged, plateInput = livePlate, phoneInput = livePhone, loading = false)
    }
    // Every persist triggers a places reload in the background.
    loadPlaces()
}

  // ---------- запросы ----------

  /**
   * Список «Места» с сервера; при ошибке или пустом ответе — встроенный список LocalPlaces.
   * Без токена ничего не делает.
   */
  private fun loadPlaces() {
    viewModelScope.launch {
      // ifBlank with return leaves the coroutine when there is no token, so nothing is requested.
      val token = _state.value.session.token.ifBlank { return@launch }
      val fetched = runCatching { repo.listPlaces(token) }
        .getOrElse { LocalPlaces.all }
        .ifEmpty { LocalPlaces.all }
      _state.update {
        it.copy(places = fetched)
      }
    }
  }

  /**
   * Both checks rely on the text of the error message, so any error whose text contains these
   * words is treated the same way.
   */
  private fun isSubRequired(e: Throwable): Boolean =
    (e.message ?: "").contains("подписк", ignoreCase = true)

  private fun isDeadSession(e: Throwable): Boolean {
    val m = e.message ?: ""
    return m.contains("Сессия недействительна") || m.contains("Нет токена")
  }

  /**
   * Выброс на экран входа: опросы отменены, e-mail сохранён для повторного ввода, сессия стёрта,
   * состояние сброшено к значениям по умолчанию (демо-режим берётся из AppConfig заново).
   */
  private fun bounceToLogin(message: String?) {
    pollJob?.cancel(); glideJob?.cancel()
    // The email is taken from the session, else from the draft, before store.clear() erases the
    // session.
    val keepEmail = _state.value.session.email.ifBlank { _state.value.emailInput }
    store.clear()
    // Clearing the seed makes the first poll after the next login record existing orders without
    // alerting.
    filledFromGps = false; resetPendingSeed()

    // A fresh state rather than copy(), so places and every other field return to defaults; the
    // settings, which store.clear() keeps, are read back.
    _state.value = VizmiUiState(
      message = message,
      demo = AppConfig.isDemo,
      loginMode = true, emailInput = keepEmail,
      mapFollow = store.mapFollow(), darkTheme = store.darkTheme(), palette = store.palette(), showSpeed = store.showSpeed(), alertWhen = store.alertWhen(), alertHow = store.alertHow()
    )
  }

  /** Обёртка всех async-действий: loading → действие → (мёртвая сессия/нужна подписка/ошибка). */
  private fun launchSafe(block: suspend () -> Unit) {
    viewModelScope.launch {
      // Every action starts by clearing the previous message and setting loading.
      _state.update { it.copy(loading = true, message = null) }
      // The block holds actionMutex, so the poll tick and other actions wait until it ends.
      val r = runCatching { actionMutex.withLock { block() } }
      r.onFailure { e ->
        when {
          isDeadSession(e) -> bounceToLogin("Сессия устарела. Войди ещё раз.")
          isSubRequired(e) -> {   // нужна подписка — открываем экран оформления
            // Subscription errors keep their own text as the message and also open the subscribe
            // sheet.
            _state.update { it.copy(loading = false, message = e.message) }; openSubscribe()
          }
          else -> _state.update { it.copy(loading = false, message = e.message ?: "Ошибка") }
        }
      }
      r.onSuccess { _state.update { s -> s.copy(loading = false) } }
    }
  }

  /**
   * Лучшая `getLastKnownLocation()` по всем включённым провайдерам: сначала точки не из будущего,
   * затем самая свежая, затем самая точная. null, если ни один провайдер точки не дал.
   */
  private fun readGps(): Location? {
    val ctx = getApplication<Application>()
    val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
    val now = System.currentTimeMillis()
    // false sorts below true, so fixes not from the future win first. Among those the newest wins,
    // and among equally new ones the smaller accuracy wins. Providers that throw are skipped.
    return lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
      .maxWithOrNull(compareBy<Location> { it.time <= now }.thenBy { it.time }.thenBy { -it.accuracy })
  }

    fun closeSubscribe() = _state.update { it.copy(showSubscribe = false) }

    /** Проверяет пароль админа на сервере и открывает панель с загруженными списками. */
    fun unlockAdmin(code: String) = launchSafe {
        // A wrong code throws here, so the panel opens only after the server accepts it.
        repo.adminUnlock(_state.value.session.token, code)
        _state.update { it.copy(showAdmin = true) }
        loadAdmin("Админка открыта")
    }

    fun closeAdmin() = _state.update { it.copy(showAdmin = false, showAdminPlans = false) }

    fun refreshAdmin() = launchSafe { loadAdmin(null) }

    fun openAdminPlans() = _state.update { it.copy(showAdminPlans = true) }

    fun closeAdminPlans() = _state.update { it.copy(showAdminPlans = false) }

    /** Выдаёт пользователю тариф (или сброс — planId «reset») и перечитывает списки. */
    fun adminGrant(userId: Long, planId: String) = launchSafe {
        repo.adminUserSub(_state.value.session.token, userId, planId)
        // The planId "reset" only changes the message text; the id is sent unchanged.
        loadAdmin(if (planId == "reset") "Срок сброшен" else "Тариф выдан")
    }

    fun setDebugEnded(ended: Boolean) = launchSafe {
        val wiped = repo.adminSetDebugEnded(_state.value.session.token, ended)
        // The count returned by the server is shown only when debug is turned off.
        loadAdmin(if (ended) "Отладка выключена, обнулено: $wiped" else "Отладка включена")
    }

    // Lists and both server flags come from one fresh snapshot, as in the delete actions.
    private suspend fun loadAdmin(message: String?) {
        val (admin, orders) = fetchAdmin()
        persist(_state.value.session.copy(subRequired = admin.subRequired, debugEnded = admin.debugEnded))
        _state.update {
            it.copy(message = message, adminUsers = admin.users, adminOrders = orders, adminPlans = admin.plans)
        }
    }

    private suspend fun warmRoad() {
        // A non-forced refresh that is skipped while another one holds routeMutex. Errors are
        // swallowed.
        runCatching { refreshRoute() }
    }

    private suspend fun refreshRouteAfterAdvance() {
        // Forced, so after a status change it waits for the lock, and the new leg is fetched and
        // fitted.
        runCatching { refreshRoute(forceFit = true) }
    }

    /**
     * Runs without routeMutex. The state is changed only if the same order is still being
     * previewed when the route arrives.
     */
    private suspend fun loadPendingRoute(order: RideOrder) {
        val result = runCatching {
            val line = RouteService.route(
                order.from.lat, order.from.lng,
                order.to.lat, order.to.lng,
            )
            val km = line.distanceM / 1000.0
            VizmiLog.i("preview", "order=${order.id} fare=${order.offeredFare()} from=${order.from.lat},${order.from.lng} to=${order.to.lat},${order.to.lng} m=${line.distanceM}")
            _state.update { st ->
                // Only apply the route if the same order is still being previewed
                if (st.previewRouteOrder?.id != order.id) return@update st
                st.copy(
                    route = line.points,
                    routeEtaText = "≈ ${line.minutes} мин по заявке · ${"%.1f".format(Locale.US, km)} км",
                    routeProgress = 0f,
                    fitNonce = st.fitNonce + 1,
                )
            }
        }
        // Any failure in the block, including the routing call, only sets message and leaves the
        // route fields unchanged.
        result.onFailure { e ->
            _state.update { it.copy(message = e.message ?: "Не удалось построить маршрут") }
        }
    }
}
