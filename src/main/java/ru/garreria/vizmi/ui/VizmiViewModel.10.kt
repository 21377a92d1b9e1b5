package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garreria.vizmi.VizmiLog
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.OrderPrefs
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.repo.VizmiRepository
import ru.garreria.vizmi.data.route.ReverseGeocoder
import ru.garreria.vizmi.data.route.RouteService
import java.util.Locale

class VizmiViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = VizmiRepository.get(application)

    private val _state = MutableStateFlow(VizmiUiState())
    val state: StateFlow<VizmiUiState> = _state

    /** Ключи кэша маршрута. */
    private var lastRouteKey = ""
    private var legKey = ""

    fun createOrder() = launchSafe {
        val s = _state.value
        val dest = resolvedTo(s) ?: throw IllegalArgumentException("Выбери, куда едем")
        val from = pinnedFrom(s)
            ?: run {
                // Without a pinned start, only the placeholder address is accepted. The start then
                // snaps to the nearest known place, or to the reverse-geocoded current position.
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
        // An explicit wantFare wins. Otherwise the first 2–5 digit number before "₽" or "руб" in
        // the wish is used, so "за 450 руб" gives 450. No match gives 0.
        val fare = if (s.wantFare > 0) s.wantFare
            else Regex("""(\d{2,5})\s*(₽|руб)""", RegexOption.IGNORE_CASE)
                .find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // With a fare, the text sent is "Желаемая цена: 450 ₽. <wish>". The wish is left off when
        // it is blank or already names the price, so it is not repeated.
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
        // Clearing the route keys makes the next refreshRoute rebuild the route for the new order.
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
        // A latitude within 0.01 of zero is taken as missing from the server reply, so the locally
        // built point is kept instead.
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
        val routeKm = RouteService.haversineKm(from.lat, from.lng, toPin.lat, toPin.lng)
        _state.update {
            val wantFare = if (fare > 0) fare else it.wantFare
            it.copy(
                activeOrder = order,
                wishInput = text,
                wantFare = wantFare,
                statusText = buildString {
                    append("Заявка №${order.id}")
                    if (fare > 0) append(" · $fare ₽")
                    // Locale.US keeps a decimal point, e.g. "3.2 км". This is straight-line
                    // distance between the pins.
                    append(" · ${"%.1f".format(Locale.US, routeKm)} км")
                },
            )
        }
        refreshRoute(forceFit = true)
    }

    /** Показывает маршрут ожидающей заявки. */
    fun previewPendingRoute(order: RideOrder) {
        resetRouteCache()
        _state.update { it.copy(previewRoute = order, routeKm = 0f) }
        viewModelScope.launch {
            loadPendingRoute(order)
        }
    }

    fun accept(orderId: Long) = launchSafe {
        // A driver cannot take a second order while a driver trip is active.
        if (_state.value.activeOrder?.isDriverTrip() == true) {
            throw IllegalArgumentException("Сначала отвези текущего пассажира")
        }
        val plate = _state.value.session.plate.ifBlank { _state.value.plateInput.trim() }
        require(plate.isNotBlank()) { "Госномер на этом телефоне — укажи в профиле машины" }
        val raw = repo.acceptOrder(_state.value.session.token, orderId, plate)
        val pending = _state.value.pending.find { it.id == orderId }
        var order = keepFare(raw, pending)
        // Coordinates are copied from the listed order only when it is still found in pending.
        if (kotlin.math.abs(order.from.lat) < 0.01 && pending != null) {
            order = order.copy(from = pending.from, to = pending.to)
        }
        VizmiLog.i(
            "accept",
            "id=${order.id} from=${order.from.lat},${order.from.lng} to=${order.to.lat},${order.to.lng} my=${_state.value.myLat},${_state.value.myLng}",
        )
        resetRouteCache()
        _state.update {
            it.copy(
                activeOrder = order,
                pending = it.pending.filterNot { o -> o.id == orderId },
                routePoints = emptyList(),
                routeSummary = null,
                routeKm = 0f,
                previewRoute = null,
            )
        }
        refreshRoute(forceFit = true)
    }

}
