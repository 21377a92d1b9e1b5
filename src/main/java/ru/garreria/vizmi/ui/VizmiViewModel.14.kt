package ru.garreria.vizmi.ui

import android.app.Application
import android.location.LocationListener
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garreria.vizmi.AlertEvent
import ru.garreria.vizmi.TripAlert
import ru.garreria.vizmi.VizmiLog
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.data.repo.VizmiRepository

class VizmiViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = VizmiRepository()
    private val _state = MutableStateFlow(VizmiUiState())
    val state: StateFlow<VizmiUiState> = _state
    private var locationListener: LocationListener? = null

    /** Кэш маршрута текущего плеча и его ключ; сбрасываются, когда активный заказ пропал. */
    private var legPoints: List<Pair<Double, Double>>? = null
    private var legKey: String? = null
    private suspend fun tick() {
        // Nothing is polled until a session token exists.
        if (_state.value.session.token.isBlank()) return

        // A fresh location is requested only when no listener is registered to supply one.
        if (locationListener == null) {
            refreshLocation()
        }
        val s = _state.value
        when (s.session.role) {
            UserRole.DRIVER -> {
                // A null active order gives a null status, which is not in the set, so onJob is
                // false.
                val onJob = s.activeOrder?.status in setOf(
                    OrderStatus.ACCEPTED, OrderStatus.ARRIVED, OrderStatus.IN_TRIP
                )
                // A driver on a job keeps pinging even after going offline.
                val shouldPing = s.driverOnline || onJob
                if (shouldPing) {
                    runCatching { ping() }
                        .onFailure { VizmiLog.i("driver", "ping fail: ${it.message}") }
                }
                // On failure there are three outcomes. A dead session leaves the whole tick before
                // any state is written. An expired subscription takes the driver offline with an
                // empty list. Any other error keeps the previous pending list.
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
                val activeRaw = runCatching { repo.myActiveOrder(s.session.token) }
                    .onFailure { VizmiLog.i("driver", "active fail: ${it.message}") }
                    .getOrElse {
                        // On error the previous order is kept only if it was a driver trip.
                        if (s.activeOrder?.isDriverTrip() == true) s.activeOrder else null
                    }
                // Only driver trips count as active. Anything else is treated as no order.
                val active = activeRaw?.takeIf { it.isDriverTrip() }
                // Ошибка сети не должна стирать других водителей из памяти.
                val drivers = runCatching {
                    withMotion(repo.nearbyDrivers(s.session.token, s.myLat, s.myLng))
                }.getOrDefault(s.drivers)
                val effectivePending = pending
                val note = incomingNote(_state.value.activeOrder, active, asPassenger = false)
                val callRequested = incomingCall(s.activeOrder, active, asPassenger = false)
                notifyNewOrders(effectivePending, s.driverOnline, onJob)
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
                // The order vanished without being completed, so it was cancelled on the other
                // side.
                val activeCancelled =
                    s.activeOrder != null && active == null && s.activeOrder.status != OrderStatus.COMPLETED
                if (activeCancelled) {
                    TripAlert.status(
                        getApplication<Application>(),
                        "Пассажир отменил",
                        "Можно брать другой заказ"
                    )
                }
                // A new unrated passenger is fetched only between trips and when none is already
                // waiting. Otherwise the current value is kept.
                val ratePassengerOrder =
                    if (active != null || s.ratePassengerOrder != null) s.ratePassengerOrder
                    else repo.unratedPassenger(s.session.token)

                if (effectivePending.isNotEmpty()) {
                    VizmiLog.i(
                        "driver",
                        "pending=${effectivePending.size} fares=" +
                            effectivePending.joinToString { "${it.id}:${it.offeredFare()}:${it.wish.take(40)}" }
                    )
                }

                // orderGone is judged against the state at update time, not the snapshot s. The
                // leg cache is cleared together with it.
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
                        pending = effectivePending.map { it.keepFare() },
                        ratePassengerOrder = ratePassengerOrder
                    )
                }
                // Road warming runs for a driver only while a trip is active.
                if (active != null) {
                    viewModelScope.launch {
                        warmRoad()
                    }
                }
            }
            UserRole.PASSENGER -> {
                // These passenger calls have no runCatching. A failure ends the tick before any
                // state is written.
                val drivers = withMotion(repo.nearbyDrivers(s.session.token, s.myLat, s.myLng))
                val myOrder = repo.myActiveOrder(s.session.token)
                val fresh = incomingNote(_state.value.activeOrder, myOrder, asPassenger = true)
                val driverCalled = incomingCall(s.activeOrder, myOrder, asPassenger = true)
                // This is true only on the tick where the same order moves into ARRIVED, so the
                // alert fires once per arrival and not on every poll.
                val arrived = s.activeOrder != null && myOrder != null &&
                    s.activeOrder.id == myOrder.id &&
                    s.activeOrder.status != OrderStatus.ARRIVED &&
                    myOrder.status == OrderStatus.ARRIVED
                val activeReady = myOrder?.status in setOf(OrderStatus.ACCEPTED, OrderStatus.ARRIVED, OrderStatus.IN_TRIP)
                if (arrived) {
                    // Blank parts are dropped, so "Name · Plate", "Name" or "Plate". When both are
                    // blank, the fallback text is shown.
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

                // A driver trip that comes back as PENDING under the same id means the driver
                // dropped it and the order went back to search.
                val wasOnTrip = s.activeOrder != null &&
                    s.activeOrder.isDriverTrip() &&
                    myOrder != null &&
                    myOrder.id == s.activeOrder.id &&
                    myOrder.status == OrderStatus.PENDING
                if (wasOnTrip) {
                    TripAlert.status(getApplication<Application>(), "Водитель отказался", "Ищем другую машину")
                }

                // An unrated order is looked up only when there is no active order and none is
                // already waiting for a rating.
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
                // Unlike the driver branch, a passenger warms the road on every tick.
                viewModelScope.launch {
                    warmRoad()
                }
            }
            else -> return
        }
    }

}
