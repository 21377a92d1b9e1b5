package ru.garreria.vizmi.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garreria.vizmi.VizmiLog
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.Place

class VizmiViewModel(application: Application) : AndroidViewModel(application) {

    private var fromMatchJob: Job? = null
    private var toMatchJob: Job? = null
    private val _state = MutableStateFlow(VizmiUiState())
    val state: StateFlow<VizmiUiState> = _state

    /** Поле «Куда»: после паузы в наборе (400 мс) подбирает точное место из списка,
     *  предпочитая город из адреса «Откуда». */
    fun onTo(value: String) {
        // Cancelling the previous job first means only the last edit within 400 ms ever runs a
        // match.
        toMatchJob?.cancel()
        _state.update {
            // Выбранное место и подсказку replayTo оставляем, только если новый текст
            // к ним подходит.
            val mirroredPlace = it.places
                .firstOrNull { place -> place.id == it.selectedToId }
            val fitsSelected = queryFitsPlace(mirroredPlace, value)
            // The stored replayTo is wrapped in a throwaway Place with id -2 only so
            // queryFitsPlace can test it; a null replayTo counts as not fitting and is cleared.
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
        // Blank input never schedules a match; the route is refreshed right away instead.
        if (value.isBlank()) {
            // runCatching keeps a failing refreshRoute from escaping the launched coroutine.
            viewModelScope.launch { runCatching { refreshRoute(forceFit = true) } }
            return
        }
        // Подбор запускается после паузы в наборе; предыдущий отменяется выше.
        toMatchJob = viewModelScope.launch {
            delay(400L)
            // matched is written inside update and read after it; update may rerun its lambda on a
            // concurrent change, so the last run decides.
            var matched = false
            // Matching only fills empty slots: a selection or replay that survived the text
            // change, or was set during the delay, is kept as is.
            _state.update { st ->
                if (st.replayTo != null || st.selectedToId != null) return@update st
                // The city of the "From" address steers the choice; a match that isPrecisePlace
                // rejects leaves both fields null.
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
            // An unknown placeId still sets selectedFromId, but keeps fromAddress and clears
            // replayFrom.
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
        // Either fine or coarse permission is enough to proceed.
        if (!hasFine && !hasCoarse) {
            _state.update {
                it.copy(error = "Разреши доступ к геолокации")
            }
            return
        }
        // A null LocationManager makes both providers read as off, giving the "turn on location"
        // error.
        val lm = ctx.getSystemService(LocationManager::class.java)
        val gpsOn = lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
        val netOn = lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
        if (!gpsOn && !netOn) {
            _state.update {
                it.copy(error = "Включи геолокацию в телефоне")
            }
            return
        }
        // Сразу применяем известное положение.
        applyLocation(readGps())
        // И запрашиваем свежую фиксацию.
        requestFreshFix()
        // Incrementing mapCenterNonce gives every call a new state value, so observers can tell
        // repeated taps apart even at the same position. While hasGps is false a searching message
        // is shown; otherwise the error is cleared.
        _state.update {
            it.copy(
                mapCenterNonce = it.mapCenterNonce + 1,
                selectedFromId = if (resetPickup) null else it.selectedFromId,
                fromAddress = if (resetPickup) "" else it.fromAddress,
                replayFrom = if (resetPickup) null else it.replayFrom,
                error = if (!it.hasGps) "Ищу где ты…" else null,
            )
        }
    }
}
