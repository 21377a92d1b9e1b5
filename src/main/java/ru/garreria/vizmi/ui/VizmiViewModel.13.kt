package ru.garreria.vizmi.ui

import android.app.Application
import android.location.LocationListener
import android.location.LocationManager
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.data.route.RouteService
import ru.garreria.vizmi.ui.map.NavSmoother

class VizmiViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(VizmiUiState())
    val state: StateFlow<VizmiUiState> = _state.asStateFlow()
    private var pollJob: Job? = null
    private var locationListener: LocationListener? = null

    // плавная анимация «машинки» (map-matching)
    private val nav = NavSmoother()

    private var glideJob: Job? = null
    private fun ensureGlide() {
        // Only one frame loop ever runs; later calls return while it is active.
        if (glideJob?.isActive == true) return
        glideJob = viewModelScope.launch {
            while (isActive) {
                delay(40) // 25 FPS
                if (nav.primed()) {
                    nav.tick(SystemClock.elapsedRealtimeNanos())
                    val sp = nav.shownSpeed()
                    _state.update { it.copy(smoothLat = nav.lat, smoothLng = nav.lng, smoothReady = true, smoothHeading = nav.heading, shownKmh = sp) }
                    // Дорисовываем «пройденное» по ПЛАВНОЙ позиции, чтобы линия синхронно
                    // росла с машинкой покадрово.
                    paintRemaining(nav.lat, nav.lng)
                }
            }
        }
    }

    private var lastRouteKey = ""
    private var legKey = ""
    private var legPoints: List<Pair<Double, Double>> = emptyList()
    private var legTotalM = 0
    private var lastEtaLabel = ""
    private var offRouteStreak = 0
    private var lastRerouteAt = 0L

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
        if (s.previewRouteOrder != null) return
        val active = s.activeOrder ?: return
        if (active.status !in setOf(OrderStatus.ACCEPTED, OrderStatus.ARRIVED, OrderStatus.IN_TRIP)) return
        if (legPoints.size < 2) return
        val snap = RouteService.snapOnRoute(lat, lng, legPoints) ?: return
        // слишком далеко от маршрута (>80 м) — не дорисовываем
        if (snap.distM > 80.0) return
        // подсадка водителя на линию к первой вершине остатка
        if (snap.remainPoints.size >= 2 && snap.distM < 30.0) {
            // The first two vertices of the remainder give the direction of the segment just
            // ahead.
            val (fy, fx) = snap.remainPoints[0]
            val (sy, sx) = snap.remainPoints[1]
            nav.alignToRoute(fy, fx, sy, sx, first = true)
        }
        // The denominator is never below 1 m, so progress cannot divide by zero when the leg
        // length is unset.
        val total = max(legTotalM.toDouble(), max(snap.traveledM + snap.remainM, 1.0))
        val arrived = snap.remainM < 12.0
        // дотащился до точки подачи, а заказ всё ещё ACCEPTED с ETA «до подачи»
        // → сразу обновляем маршрут
        if (arrived && active.status == OrderStatus.ACCEPTED && lastEtaLabel == "до подачи") {
            // Returns without touching the ETA; the refreshed route will replace the pickup leg.
            viewModelScope.launch { runCatching { refreshRoute(forceFit = true) } }
            return
        }
        // Progress is capped at 0.99, so a full bar appears only once less than 12 m remain.
        val progress = if (arrived) 1f else (snap.traveledM / total).toFloat().coerceIn(0f, 0.99f)
        // Assumes 0.42 km per minute (about 25 km/h) and shows at least 1 minute. For example, 2.1
        // km left gives 2.1 / 0.42 = 5 min.
        val minsLeft = Math.max(1, (snap.remainM / 1000.0 / 0.42).roundToInt())
        val phase = lastEtaLabel.ifBlank { "по маршруту" }
        // Locale.US keeps a dot as the decimal separator on every device.
        val etaText = if (arrived) "на месте" else "≈ $minsLeft мин $phase · ${"%.1f".format(Locale.US, snap.remainM / 1000.0)} км"
        _state.update {
            it.copy(
                etaText = etaText,
                routeProgress = progress,
                remainingPoints = if (arrived) emptyList() else snap.remainPoints,
            )
        }
    }

    override fun onCleared() {
        val lm = getApplication<Application>().getSystemService(LocationManager::class.java)
        // The service may be null, and removal failures are ignored during teardown.
        locationListener?.let { runCatching { lm?.removeUpdates(it) } }
        locationListener = null
        glideJob?.cancel()
        super.onCleared()
    }

    // ─── session / poll ─────────────────────────────────────────────────────────
    private fun startPolling() {
        // Cancels any earlier loop, so repeated starts never poll in parallel.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // Поллинг не должен «молча» терять сессию: если сессия умерла —
                // сразу сообщение и на вход.
                runCatching { tick() }.onFailure { e ->
                    if (isDeadSession(e)) bounceToLogin("Сессия устарела. Войди ещё раз.")
                }
                // Errors other than a dead session are swallowed and the loop keeps polling.
                // Drivers poll every 2.5 s, others every 4 s.
                val delayMs = if (_state.value.session.role == UserRole.DRIVER) 2_500L else 4_000L
                delay(delayMs)
            }
        }
    }

}
