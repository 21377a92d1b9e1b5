package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garreria.vizmi.data.local.SessionStore
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.model.SubSnapshot
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.data.repo.VizmiRepository
import ru.garreria.vizmi.data.route.RouteService
import kotlin.math.abs

/**
 * Экран и действия в памяти. [Session] берётся из [SessionStore] при старте и после успешных ответов сервера.
 * Таймеры: опрос заказа/очереди.
 */
class VizmiViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val store = SessionStore(application)
    private val repo = VizmiRepository(application)
    private val _state = MutableStateFlow(
        VizmiUiState(
            session = store.load(),
            codeInput = "",
            plateInput = store.load().plate,
            phoneInput = store.load().phone,
        ),
    )
    private var lastPingAt: Long = 0L
    private var lastPingLat: Double = 0.0
    private var lastPingLng: Double = 0.0

    private fun maybePingOnMove(lat: Double, lng: Double) {
        val cur = _state.value
        if (cur.session.role != UserRole.DRIVER) return
        val onOrder = cur.activeOrder?.status in setOf(OrderStatus.ACCEPTED, OrderStatus.ARRIVED, OrderStatus.IN_TRIP)
        if (!cur.driverOnline && !onOrder) return
        val now = System.currentTimeMillis()
        // Троттлинг: пингуем, если сдвинулись на ≥25 м или прошло ≥4 с с прошлого пинга
        val moved = RouteService.haversineKm(lat, lng, lastPingLat, lastPingLng) * 1000.0
        // Both limits must be met to skip, so a ping goes out after 25 m of movement or 4 s of
        // time. Because lastPingAt starts at 0, the first qualifying fix always pings.
        if (moved < 25.0 && (now - lastPingAt) < 4_000) return
        lastPingLat = lat
        lastPingLng = lng
        lastPingAt = now
        // Each accepted fix launches its own coroutine, and any failure inside ping() is swallowed
        // here.
        viewModelScope.launch { runCatching { ping() } }
    }

    private suspend fun ping() {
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
        // Re-checked against the fresh session because applySub may have replaced the subscription
        // data fetched before the ping.
        if (mayPing && !fresh.session.driverSubActive() && !onOrder) {
            _state.update { it.copy(driverOnline = false) }
        }
    }

    // Сглаживание поворота иконки с круговой интерполяцией (±180°)
    private fun blendHeading(from: Float, to: Float): Float {
        var delta = to - from
        // Normalises delta into [-180, 180] so the icon turns the short way. From 350 to 10, delta
        // is 20 and the result is 355.6; the result itself is not wrapped back into 0..360.
        while (delta > 180f) delta -= 360f
        while (delta < -180f) delta += 360f
        // Changes under 2° are ignored to stop jitter.
        if (abs(delta) < 2f) return from
        return from + delta * 0.28f
    }

    private suspend fun settleRoleAfterAuth() {
        val s = _state.value.session
        if (s.role != UserRole.NONE) {
            startPolling()
            return
        }
        // A role is set only when exactly one of canPassenger and canDriver is true. With both or
        // neither, the role stays NONE and polling does not start.
        if (s.canPassenger && !s.canDriver) {
            val newSession = repo.setRole(s.token, UserRole.PASSENGER, "")
            persist(newSession.copy(phone = s.phone, plate = s.plate, canPassenger = true, canDriver = s.canDriver))
            startPolling()
        } else if (s.canDriver && !s.canPassenger) {
            // Plate source order: typed input, then session, then stored session.
            val plateVal = _state.value.plateInput.trim().ifBlank { s.plate }.ifBlank { store.load().plate }
            if (plateVal.isBlank()) {
                // Номера нет — просим водителя ввести его
                _state.update { it.copy(needPlate = true) }
                return
            }
            val newSession = repo.setRole(s.token, UserRole.DRIVER, plateVal)
            persist(newSession.copy(phone = s.phone, plate = plateVal, canDriver = true))
            startPolling()
        }
    }

    private fun applySub(snap: SubSnapshot) {
        // Снимок от сервера — источник правды о подписке водителя и пробном периоде.
        val cur = _state.value.session
        val paidUntil = snap.untilMs
        val paid = paidUntil > System.currentTimeMillis()
        // When nothing changed, the early return skips the save and the loadPlaces() call.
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
    store.save(merged)
    _state.update {
        // Fields the user has typed into are kept; only blank inputs are filled from the merged
        // session.
        val livePlate = it.plateInput.ifBlank { merged.plate }
        val livePhone = it.phoneInput.ifBlank { merged.phone }
        it.copy(session = merged, plateInput = livePlate, phoneInput = livePhone, loading = false)
    }
    loadPlaces()
}

}
