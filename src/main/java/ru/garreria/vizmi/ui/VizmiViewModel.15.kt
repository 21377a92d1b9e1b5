package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.garreria.vizmi.AlertEvent
import ru.garreria.vizmi.DriverAlerts
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.route.RouteService
import ru.garreria.vizmi.ui.map.CarMarkerIcon

class VizmiViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(VizmiUiState())

    // IDs входящих заявок, уже замеченных (чтобы уведомлять только о НОВЫХ).
    private var knownPendingIds: Set<Long> = emptySet()
    private var pendingSeeded = false     // первый опрос — только запомнить, без уведомления

    // Ключ звонка собеседника, о котором уже сообщили, — чтобы не сообщать о нём повторно.
    private var lastCallAlertKey: String? = null

    // Последняя позиция и курс каждого водителя — для плавного движения маркеров.
    private val lastDriverPos = mutableMapOf<Long, Pair<Double, Double>>()
    private val driverHeading = mutableMapOf<Long, Float>()

    // Не даёт потерять цену и пожелание: пустые значения берутся из прежней версии заказа.
    private fun RideOrder.keepFare(prev: RideOrder? = null): RideOrder {
        // A fare of 0 counts as unspecified and falls back to the previous order's fare, else 0.
        val f = offeredFare().takeIf { it > 0 } ?: (prev?.offeredFare() ?: 0)
        val w = wish.ifBlank { prev?.wish ?: "" }
        return copy(fare = f, wish = w)
    }

    private fun incomingNote(prev: RideOrder?, next: RideOrder?, asPassenger: Boolean): String? {
        val note = next?.let {
            when {
                // A different or first-seen order gives no note, so an old note is not announced
                // on switch.
                prev == null || prev.id != it.id -> null
                asPassenger && it.delayNoteAt > prev.delayNoteAt && it.delayNote.isNotBlank() -> it.delayNote
                !asPassenger && it.paxNoteAt > prev.paxNoteAt && it.paxNote.isNotBlank() -> it.paxNote
                else -> null
            }
        }
        return note
    }

    private fun incomingCall(prev: RideOrder?, next: RideOrder?, asPassenger: Boolean): Boolean {
        if (next == null) return false
        val from = if (asPassenger) "driver" else "passenger"
        if (next.callFrom != from || next.callPhone.isBlank()) return false
        // For example, order 42 called by the driver gives the key "42|driver|" plus the phone.
        val key = "${next.id}|${next.callFrom}|${next.callPhone}"
        if (_state.value.suppressedCallKey == key) return false
        if (lastCallAlertKey == key) return false
        // Only a call that appears on the same order raises an alert. A call already present at
        // first sight, or after switching orders, stays silent.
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
        // The set is replaced, not merged. An order that leaves the list and comes back counts as
        // new again.
        pendingSeeded = true
        knownPendingIds = ids
        // The first poll after a reset only records ids and never alerts.
        if (!wasSeeded || fresh.isEmpty()) return
        // Текст: «NNN ₽ · адрес» (цена — только если указана).
        val first = fresh.first()
        val priceStr = first.offeredFare()
        val cityStr = AddressFormat.cityFirst(first.to.address).ifBlank { "новая точка" }
        val title = if (fresh.size > 1) "Новые заявки (${fresh.size})" else "Новая заявка"
        val text = buildString {
            if (priceStr > 0) append("$priceStr ₽ · ")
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
        // 999 m forces a driver seen for the first time into the else branch, so their position
        // gets stored.
        val movedM = if (prevPos == null) 999.0
            else RouteService.haversineKm(prevPos.first, prevPos.second, d.lat, d.lng) * 1000
        // The 18 m threshold filters small position jitter. Stored position and heading stay until
        // the car has really moved, so prevPos!! cannot fail here.
        if (movedM < 18) { // сдвиг меньше 18 м — сохранённые позицию и курс не обновляем
            val (pl, pg) = prevPos!!
            d.copy(prevLat = pl, prevLng = pg, heading = driverHeading[d.userId] ?: d.heading)
        } else {
            lastDriverPos[d.userId] = d.lat to d.lng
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
        val ordPt = when {
            // During the trip, ETA is measured to the destination instead of the pickup.
            o != null && o.status == OrderStatus.IN_TRIP -> o.to.lat to o.to.lng
            o?.from != null -> o.from.lat to o.from.lng
            else -> (resolvedFrom(s)?.let { it.lat to it.lng }) ?: (s.myLat to s.myLng)
        }
        return drivers.map { d ->
            val eta = RouteService.etaMinutes(d.lat, d.lng, ordPt.first, ordPt.second)
            d.copy(etaMin = eta)
        }
    }
}
