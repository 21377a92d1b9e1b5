package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garreria.vizmi.data.local.SessionStore
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.repo.VizmiRepository

class VizmiViewModel(app: Application) : AndroidViewModel(app) {

    /** Подсказка по цене скрывается, как только пользователь стёр свою цену. */
    private var fareHintHidden = false
    private val store = SessionStore(app)
    internal val repo = VizmiRepository()
    internal val _state = MutableStateFlow(VizmiUiState())
    val state: StateFlow<VizmiUiState> = _state

    /** Ключ последнего закрытого уведомления о звонке: id заказа, кто звонит и номер. */
    private var lastCallAlertKey: String? = null

    fun onWantSeats(value: Int) {
        _state.update { it.copy(wantSeats = value) }
    }

    fun onWantChild(value: Int) {
        _state.update { it.copy(wantChild = value) }
    }

    fun onWantFare(raw: String) {
        // Только цифры, не больше пяти знаков.
        val value = raw.filter { it.isDigit() }.take(5).toIntOrNull() ?: 0
        // Once the fare is cleared or zero, the hint stays hidden for the life of this ViewModel,
        // even after a new fare is typed.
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

    fun ensureHistory() {
        // Without a token, no request is made and the current history is kept.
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
        // place; toPlaceId may still end up null.
        val place = matchPlace(
            _state.value.places,
            order.to.address,
            AddressFormat.cityOf(order.from.address),
        ) ?: nearestPlace(order.to.lat, order.to.lng)
        _state.update {
            it.copy(
                toInput = AddressFormat.cityFirst(order.to.address),
                toPlaceId = place?.id,
                pickerEpoch = it.pickerEpoch + 1,
                toPoint = order.to,
            )
        }
        // Route errors are swallowed; the filled addresses stay in place either way.
        viewModelScope.launch {
            runCatching { refreshRoute(forceFit = true) }
        }
    }

    /** Повторяет прошлую поездку: оба адреса и все пожелания к машине. */
    fun rideAgain(order: RideOrder) {
        // The snapshot is only used for place matching; the update below works on the latest
        // state.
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
                fromInput = AddressFormat.cityFirst(order.from.address),
                toInput = AddressFormat.cityFirst(order.to.address),
                fromPlaceId = fromPlace?.id,
                toPlaceId = toPlace?.id,
                pickerEpoch = it.pickerEpoch + 1,
                showHistory = false,
                wish = order.wish,
                wantBody = order.wantBody,
                wantClass = order.wantClass,
                wantSeats = order.wantSeats,
                wantChild = order.wantChild,
                wantFare = order.wantFare,
                fromPoint = order.from,
                toPoint = order.to,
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

    fun dismissIncomingCall() {
        val order = _state.value.activeOrder
        if (order != null) {
            // A new caller or phone on the same order gives a new key, so that call is not treated
            // as dismissed.
            val key = "${order.id}|${order.callFrom}|${order.callPhone}"
            lastCallAlertKey = key
            _state.update { it.copy(dismissedCallKey = key) }
        }
    }

    fun openSupport() {
        // Opening support also closes the legal screen.
        _state.update { it.copy(showLegal = false, showSupport = true) }
    }
}
