package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garreria.vizmi.VizmiLog
import ru.garreria.vizmi.data.local.SessionStore
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.data.repo.VizmiRepository

class VizmiViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application)
    val repo = VizmiRepository(application, store)
    // Ключ последнего построенного маршрута; сбрасывается при отмене заказа.
    private var lastRouteKey = ""

    // Ключ текущего отрезка маршрута; сбрасывается при отмене заказа.
    private var legKey = ""
    private val _state = MutableStateFlow(VizmiUiState())
    val state: StateFlow<VizmiUiState> = _state.asStateFlow()

    fun sendDelayNote(note: String) {
        launchSafe {
            val o = _state.value.activeOrder ?: return@launchSafe
            // Notes are allowed only while canTripNote holds, and this is checked before any text
            // validation.
            if (!o.canTripNote) throw IllegalArgumentException("Писать можно только до начала поездки. Если срочно — запроси звонок")
            // Trimming happens before the 120-character cut, so surrounding spaces don't count
            // toward the cap, and whitespace-only input becomes blank.
            val text = note.trim().take(120)
            if (text.isBlank()) throw IllegalArgumentException("Напиши пару слов")
            val iAmPax = _state.value.session.role == UserRole.PASSENGER
            // Не больше 4 сообщений от каждой стороны по заказу.
            val count = if (iAmPax) o.paxNoteCount else o.delayNoteCount
            // This check reads the counts held in local state. A fifth note is refused here
            // without a network call.
            if (count >= 4) throw IllegalArgumentException("Лимит сообщений по заказу. Если срочно — запроси звонок")
            val updated = repo.sendDelayNote(
                _state.value.session.token, o.id, text, iAmPax
            )
            // Если сервер не вернул время сообщения, подставляем локальное.
            val nowMs = System.currentTimeMillis()
            // Formatted in the device's time zone. It is used only when the server leaves the
            // clock field blank.
            val hhmm = SimpleDateFormat("HH:mm", Locale("ru")).format(Date(nowMs))
            val toZori = if (iAmPax) updated.copy(
                paxNoteAt = updated.paxNoteAt.takeIf { it > 0 } ?: nowMs,
                paxClock = updated.paxClock.ifBlank { hhmm }
            ) else updated.copy(
                delayNoteAt = updated.delayNoteAt.takeIf { it > 0 } ?: nowMs,
                delayClock = updated.delayClock.ifBlank { hhmm }
            )
            _state.update {
                it.copy(
                    activeOrder = toZori,
                    statusMessage = if (iAmPax) "Водитель увидит сообщение" else "Пассажир увидит сообщение"
                )
            }
        }
    }

    fun requestCall() {
        launchSafe {
            val s0 = _state.value
            val iAmPax = s0.session.role == UserRole.PASSENGER
            val o = s0.activeOrder ?: return@launchSafe
            // A passenger may always request a call. A driver may request one only on a driver
            // trip; otherwise the call does nothing.
            if (!iAmPax && !o.isDriverTrip) return@launchSafe
            // Телефон берём из сессии, затем из поля ввода, затем из сохранённой сессии.
            val raw = s0.session.phone.ifBlank { s0.phoneInput }.ifBlank { store.load().phone }.trim()
            // The check runs on the trimmed value, so "1234" or an empty phone is rejected.
            if (raw.length < 5) {
                throw IllegalArgumentException("Сначала укажи телефон в профиле — он уйдёт только на этот заказ")
            }
            val updated = repo.requestCall(
                s0.session.token, o.id, raw, iAmPax
            )
            _state.update {
                it.copy(
                    activeOrder = updated.keepFare(it.activeOrder),
                    statusMessage = "Номер отправили второй стороне"
                )
            }
        }
    }

    /**
     * Moves the order one step along ACCEPTED → ARRIVED → IN_TRIP → COMPLETED. Any other status
     * leaves everything unchanged.
     */
    fun advanceOrder() {
        launchSafe {
            val order = _state.value.activeOrder ?: return@launchSafe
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
            resetRouteCache()
            _state.update {
                it.copy(
                    activeOrder = if (updated.status == OrderStatus.COMPLETED) null else updated,
                    ratePassengerOrder = if (next == OrderStatus.COMPLETED) updated else it.ratePassengerOrder,
                    statusMessage = when (next) {
                        OrderStatus.ARRIVED -> "Вы на месте. Пассажир видит «машина прибыла»"
                        OrderStatus.IN_TRIP -> "Поехали"
                        OrderStatus.COMPLETED -> "Поездка завершена"
                        else -> null
                    },
                    // Геометрия от водителя больше не нужна.
                    route = if (next == OrderStatus.COMPLETED) emptyList() else it.route,
                    routeEtaText = if (next == OrderStatus.COMPLETED) null else it.routeEtaText,
                    followCamera = false
                )
            }
            if (next != OrderStatus.COMPLETED) {
                // Продолжаем следить за заказом после перехода.
                viewModelScope.launch { watchOrderAdvance(this@VizmiViewModel) }
            }
        }
    }

    fun cancelOrder() {
        launchSafe {
            val o = _state.value.activeOrder ?: return@launchSafe
            repo.cancelOrder(_state.value.session.token, o.id)
            // The keys are cleared only after the server cancel returns. If it throws, the keys
            // and the state stay as they were.
            lastRouteKey = ""
            legKey = ""
            _state.update {
                it.copy(
                    activeOrder = null, route = emptyList(), routeEtaText = null,
                    routeDistanceKm = 0f, routeLoading = false,
                    pickerEpoch = it.pickerEpoch + 1,
                    statusMessage = "Заказ отменён"
                )
            }
        }
    }

}
