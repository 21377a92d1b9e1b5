package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.Place

class VizmiViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private var fromMatchJob: Job? = null
    /**
     * Must be assigned before any method here runs; every method reads or updates it.
     */
    internal lateinit var _state: MutableStateFlow<VizmiUiState>

    fun askFinishTrip() = _state.update {
        it.copy(finishTripDialogVisible = true)
    }

    fun dismissFinishTrip() = _state.update {
        it.copy(finishTripDialogVisible = false)
    }

    fun askReleaseOrder() = _state.update {
        it.copy(releaseOrderDialogVisible = true)
    }

    fun dismissReleaseOrder() = _state.update {
        it.copy(releaseOrderDialogVisible = false)
    }

    fun askNoShow() = _state.update {
        it.copy(reportNoShowVisible = true)
    }

    fun dismissNoShow() = _state.update {
        it.copy(reportNoShowVisible = false)
    }

    // —— Выбор водителя ——————————————————————————————

    fun selectDriver(pin: DriverPin) = _state.update {
        it.copy(driverPin = pin)
    }

    fun dismissDriver() = _state.update {
        it.copy(driverPin = null)
    }

    fun askCancel() = _state.update { it.copy(cancelOfferDialogVisible = true) }

    fun dismissCancel() = _state.update { it.copy(cancelOfferDialogVisible = false) }

    fun openLogin() = _state.update {
        it.copy(
            rolesError = null,
            rolesSelected = true,
            showLogin = true,
            showWelcome = false,
        )
    }

    fun openRegister() = _state.update {
        it.copy(
            rolesError = null,
            rolesSelected = true,
            showLogin = false,
            showWelcome = false,
        )
    }

    fun backToRoles() = openLogin()

    fun onWantPassenger(value: Boolean) = _state.update {
        it.copy(wantPassenger = value)
    }

    fun onWantDriver(value: Boolean) = _state.update {
        it.copy(wantDriver = value)
    }

    fun confirmRoles() {
        val current = _state.value
        // At least one role is required; otherwise only the error is set.
        if (!current.wantPassenger && !current.wantDriver) {
            _state.update { it.copy(rolesError = "Отметь хотя бы одну роль") }
            return
        }
        _state.update {
            it.copy(
                rolesSelected = true,
                rolesError = null,
                showLogin = false,
            )
        }
    }

    // —— Ввод адреса отправления: после паузы пытается сопоставить текст с известным местом ———

    fun onFrom(value: String) {
        // A new keystroke cancels the pending match, so only text left unchanged for 400 ms is
        // matched.
        fromMatchJob?.cancel()
        _state.update {
            val selected = it.places.firstOrNull { place -> place.id == it.selectedFromId }
            val selectionStillMatches = queryFitsPlace(selected, value)
            // The replay point is wrapped as a Place with id -1 only to reuse queryFitsPlace. It
            // is kept only while the typed text still fits it.
            val replayStillMatches = it.replayFrom != null &&
                queryFitsPlace(Place(-1L, it.replayFrom.address, it.replayFrom.lat, it.replayFrom.lng), value)
            it.copy(
                fromAddress = value,
                selectedFromId = it.selectedFromId.takeIf { if (selectionStillMatches) true else selectionStillMatches },
                replayFrom = it.replayFrom.takeIf { replayStillMatches },
            )
        }
        // Blank input skips matching; the route is refreshed at once and failures are swallowed.
        if (value.isBlank()) {
            viewModelScope.launch { runCatching { refreshRoute(forceFit = true) } }
            return
        }
        fromMatchJob = viewModelScope.launch {
            delay(400L)
            var matched = false
            _state.update { current ->
                val explicitOrigin = current.replayFrom != null || current.selectedFromId != null
                if (explicitOrigin) {
                    current
                } else {
                    // The destination's city is passed as the preferred city when matching.
                    val preferCity = AddressFormat.cityOf(current.toAddress)
                    val place = matchPlace(current.places, current.fromAddress, preferCity)
                        ?.takeIf(::isPrecisePlace)
                    // Set inside the update lambda, which may run more than once, so it reflects
                    // the last run.
                    matched = place != null
                    current.copy(
                        selectedFromId = place?.id,
                        replayFrom = place?.let {
                            GeoPointDto(it.lat, it.lng, AddressFormat.cityFirst(it.name))
                        },
                    )
                }
            }
            // The route is refreshed only when a match was made.
            if (matched) runCatching { refreshRoute(forceFit = true) }
        }
    }

}
