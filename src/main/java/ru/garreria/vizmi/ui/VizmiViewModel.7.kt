package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garreria.vizmi.VizmiLog
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.Place
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.data.route.ReverseGeocoder

class VizmiViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as VizmiApp

    private var filledFromGps = false
    private var toMatchJob: Job? = null

    private val _state = MutableStateFlow(
        VizmiUiState(
            hasGps = hasLocationPermission(),
            notificationsGranted = app.hasNotificationPermission(),
            pickerLocation = PickerLocation.DISABLED,
        ),
    )

    private var lastRouteKey = ""
    private var legKey = ""

    fun selectTo(placeId: Long) {
        toMatchJob?.cancel()
        var selectedTo: GeoPointDto? = null
        // update may rerun this lambda if the state changed meanwhile, so selectedTo and the log
        // line reflect the last attempt, which is the one committed.
        _state.update { s ->
            val place = s.places.firstOrNull { it.id == placeId }
            selectedTo = place?.let { GeoPointDto(it.lat, it.lng, AddressFormat.cityFirst(it.name)) }
            VizmiLog.i("to", "select id=$placeId ${selectedTo?.address} ${selectedTo?.lat},${selectedTo?.lng}")
            s.copy(
                selectedToId = placeId,
                selectedTo = selectedTo,
                toAddress = selectedTo?.address ?: s.toAddress,
            )
        }
        // runCatching drops any failure from refreshRoute, so a failed route leaves the new
        // selection in place.
        viewModelScope.launch { runCatching { refreshRoute(forceFit = true) } }
    }

    fun clearTo() {
        toMatchJob?.cancel()
        lastRouteKey = ""
        legKey = ""
        _state.update { s ->
            s.copy(
                selectedToId = null,
                selectedTo = null,
                toAddress = "",
                pickerEpoch = s.pickerEpoch + 1,
                routeResult = null,
                routeThrough = emptyList(),
                routeKm = 0f,
                routeEtaMin = 0,
            )
        }
    }
    fun consumeMessage() = _state.update { it.copy(message = null) }

    fun useMyLocationAsFrom() = launchSafe { centerOnMe(resetPickup = false); fillFromGps(silent = false) }

    private suspend fun fillFromGps(silent: Boolean) {
        var s = _state.value
        if (s.session.role != UserRole.PASSENGER) return
        // A silent fill runs at most once and never overwrites a pick or typed text.
        if (silent && (filledFromGps || s.selectedFromId != null || s.fromAddress.isNotBlank())) return
        if (!s.hasGps) {
            // error throws IllegalStateException carrying the user-facing text; silent calls
            // return quietly instead.
            if (!silent) error("Сначала включи геолокацию")
            return
        }
        val nearest = nearestPlace(s.myLat, s.myLng)
        val rawLabel = nearest?.name ?: ReverseGeocoder.address(s.myLat, s.myLng)
        val label = AddressFormat.cityFirst(rawLabel)
        filledFromGps = true
        val from = GeoPointDto(
            nearest?.lat ?: s.myLat,
            nearest?.lng ?: s.myLng,
            label,
        )
        _state.update { it.copy(fromAddress = label, selectedFromId = nearest?.id, selectedFrom = from, message = if (silent) it.message else null) }
    }

    /** Сопоставление свободного ввода с известным каталогом; без совпадения точка не ставится. */
    private fun matchPlace(places: List<Place>, raw: String, preferCity: String? = null): Place? {
        val text = raw.trim()
        if (text.isBlank()) return null
        val city = AddressFormat.cityOf(text) ?: preferCity
        val street = AddressFormat.streetLine(text)
        if (street.isBlank()) return null
        // A query naming a house matches only house entries, and a street-only query matches only
        // street entries.
        val wantsHouse = street.contains(", д.") || street.contains(" д.")
        val fullName = places.filter {
            AddressFormat.cityFirst(it.name).equals(AddressFormat.cityFirst(text), true) || it.name.equals(text, true)
        }
        val fullHit = fullName.sortedBy { rankPlace(city, it) }.firstOrNull()
        val sameStreet = places.filter { sameStreet(street, it) && it.name.contains(", д.") == wantsHouse }
        val exactHit = sameStreet.sortedBy { rankPlace(city, it) }.firstOrNull()
        val streetHit = places.filter { sameStreet(street, it) && !it.name.contains(", д.") }
        // Priority is a full-name hit, then the same street with matching house-ness, then a
        // street-level entry.
        val fallback = fullHit ?: exactHit ?: streetHit.sortedBy { rankPlace(city, it) }.firstOrNull() ?: return null
        if (fallback.name.contains(", д.")) return fallback
        // A street-level match is rejected when the catalog also holds houses on that street.
        val street0 = fallback.name.substringBefore(", д.").trim()
        if (places.any { it.name.contains(", д.") && it.name.substringBefore(", д.").trim() == street0 }) return null
        return fallback
    }

    /**
     * Same city ranks 0 and a query without a city ranks 1. sortedBy is stable, so ties keep
     * catalog order.
     */
    private fun rankPlace(city: String?, place: Place): Int {
        val pc = AddressFormat.cityOf(place.name)
        if (city != null && pc.equals(city, true)) return 0
        if (city == null) return 1
        return 2
    }

    private fun sameStreet(street: String, place: Place): Boolean = AddressFormat.streetLine(place.name).equals(street, true)

    private fun isPrecisePlace(place: Place): Boolean {
        val city = AddressFormat.cityOf(place.name)
        val street = AddressFormat.streetLine(place.name)
        if (street.isBlank()) return false
        // Without a city, the name must mention "ул" or "вокзал" to count as precise.
        if (city == null && !place.name.contains("ул", true) && !place.name.contains("вокзал", true)) return false
        // A street line equal to the city means the name holds only a city.
        return !street.equals(city ?: "", true)
    }

    private fun pinnedFrom(s: VizmiUiState): GeoPointDto? {
        s.replayFrom?.let { replay ->
            if (s.fromAddress.isBlank() || queryFitsPlace(Place(-1L, replay.address, replay.lat, replay.lng), s.fromAddress)) return replay
        }
        resolvedFrom(s)?.let { return GeoPointDto(it.lat, it.lng, AddressFormat.cityFirst(it.name)) }
        return null
    }

    private fun pinnedTo(s: VizmiUiState): GeoPointDto? {
        s.replayTo?.let { replay ->
            if (s.toAddress.isBlank() || queryFitsPlace(Place(-2L, replay.address, replay.lat, replay.lng), s.toAddress) ||
                AddressFormat.cityFirst(replay.address).equals(AddressFormat.cityFirst(s.toAddress), true)
            ) return replay
        }
        resolvedTo(s)?.let { return GeoPointDto(it.lat, it.lng, AddressFormat.cityFirst(it.name)) }
        return null
    }

    private fun queryFitsPlace(place: Place?, query: String): Boolean {
        if (place == null || query.isBlank()) return false
        val qFull = AddressFormat.cityFirst(query).lowercase().trim()
        val nameFull = AddressFormat.cityFirst(place.name).lowercase().trim()
        if (nameFull == qFull) return true
        // A prefix of the full normalized name matches, so partial typing keeps a place.
        if (nameFull.startsWith(qFull)) return true
        val nameStreet = AddressFormat.streetLine(nameFull)
        val qStreet = AddressFormat.streetLine(qFull)
        val nameCity = AddressFormat.cityOf(nameFull)
        val qCity = AddressFormat.cityOf(qFull)
        if (nameStreet.isBlank() || nameStreet.equals(nameFull, true)) return false
        // Differing cities reject the match, but a missing city on either side does not.
        if (qCity != null && nameCity != null && !qCity.equals(nameCity, true)) return false
        if (qStreet.isBlank()) return false
        return nameStreet.startsWith(qStreet)
    }
}
