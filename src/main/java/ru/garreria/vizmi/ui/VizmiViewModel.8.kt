package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.Place
import ru.garreria.vizmi.data.repo.VizmiRepository
import ru.garreria.vizmi.data.route.RouteService

class VizmiViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = VizmiRepository(MockFixtures.api, application)

    private val _state = MutableStateFlow(VizmiUiState())
    val state: StateFlow<VizmiUiState> = _state.asStateFlow()

    private fun resolvedFrom(s: VizmiUiState): Place? {
        val replay = s.replayFrom
        // A replayed pickup wins when its address still fits the typed text or the field was
        // cleared; otherwise the selected place, then a text match hinted by the destination's
        // city.
        if (replay != null &&
            (queryFitsPlace(
                Place(id = -1, label = replay.address, lat = replay.lat, lng = replay.lng),
                s.fromAddress,
            ) || s.fromAddress.isBlank())
        ) {
            // Ids -1 and -2 tell the replayed pickup and destination points apart.
            return Place(
                id = -1,
                label = replay.address.ifBlank { "Посадка" },
                lat = replay.lat,
                lng = replay.lng,
            )
        }
        val id = s.selectedFromId
        val selected = s.places.find { it.id == id }
        if (queryFitsPlace(selected, s.fromAddress)) return selected
        return matchPlace(s.places, s.fromAddress, AddressFormat.cityOf(s.toAddress))
    }

    private fun resolvedTo(s: VizmiUiState): Place? {
        val replay = s.replayTo
        // Unlike pickup, a replayed destination also survives when only the leading city matches,
        // ignoring case; a blank field alone does not keep it.
        if (replay != null &&
            (
                queryFitsPlace(
                    Place(id = -2, label = replay.address, lat = replay.lat, lng = replay.lng),
                    s.toAddress,
                ) ||
                    AddressFormat.cityFirst(replay.address)
                        .equals(AddressFormat.cityFirst(s.toAddress), ignoreCase = true)
                )
        ) {
            return Place(
                id = -2,
                label = replay.address.ifBlank { "Куда" },
                lat = replay.lat,
                lng = replay.lng,
            )
        }
        val id = s.selectedToId
        val selected = s.places.find { it.id == id }
        if (queryFitsPlace(selected, s.toAddress)) return selected
        return matchPlace(s.places, s.toAddress, AddressFormat.cityOf(s.fromAddress))
    }

    /** Nearest saved place, only if it lies within 150 m of the given point. */
    private fun nearestPlace(lat: Double, lng: Double): Place? {
        // An empty list returns null. Distance is recomputed for the winner; e.g. 0.12 km gives
        // 120 m, within the 150 m limit.
        val place = _state.value.places.minByOrNull {
            RouteService.haversineKm(lat, lng, it.lat, it.lng)
        } ?: return null
        val meters = RouteService.haversineKm(lat, lng, place.lat, place.lng) * 1000
        return place.takeIf { meters <= 150 }
    }

    private fun isPlaceholderAddress(value: String): Boolean {
        // Blank input counts as a placeholder, like the "where am I" phrases.
        val v = value.trim().lowercase()
        return v.isEmpty() ||
            v == "где я сейчас" ||
            v == "текущее местоположение" ||
            v == "где я"
    }

    fun register() = launchSafe {
        val s = _state.value
        // Each failed require throws with this message before any network call; the password alone
        // is sent untrimmed.
        require(s.nameInput.isNotBlank()) { "Укажи имя" }
        require(s.phoneInput.length >= 5) { "Укажи телефон" }
        require(s.emailInput.contains("@")) { "Укажи почту" }
        require(s.passwordInput.length >= 6) { "Пароль от 6 символов" }
        val reg = repo.register(
            s.nameInput.trim(),
            s.phoneInput.trim(),
            s.emailInput.trim(),
            s.passwordInput,
            true,
            false,
            "",
            "",
        )
        // A null result leaves the state unchanged.
        if (reg != null) {
            _state.update {
                it.copy(
                    message = "Код отправили на ${reg.email}",
                    showVerify = true,
                    pendingVerifyEmail = reg.email,
                )
            }
        }
    }

    fun verifyEmail() = launchSafe {
        val s = _state.value
        // The length is checked before trimming, so padded input fails here even though the
        // trimmed code is what gets sent.
        require(s.codeInput.length == 4) { "Введи 4 цифры из письма" }
        val session = repo.verifyEmail(
            email = s.emailInput.trim(),
            code = s.codeInput.trim(),
        )
        persist(
            session.copy(
                phone = s.phoneInput.trim(),
                plate = s.plateInput.trim().ifBlank { session.plate },
            ),
        )
        _state.update { it.copy(showRegister = false, showVerify = false) }
        settleRoleAfterAuth()
    }

    fun saveCar() = launchSafe {
        val s = _state.value
        // Read before persist() forces canDriver to true, so the message can tell first-time setup
        // from an edit.
        val wasDriver = s.session.canDriver
        require(s.plateInput.isNotBlank()) { "Укажи госномер" }
        require(s.carDescInput.isNotBlank()) { "Опиши машину" }
        val session = repo.updateCar(
            token = s.session.token,
            plate = s.plateInput.trim(),
            description = s.carDescInput.trim(),
            carBody = s.carBodyInput,
            carSeats = s.carSeatsInput,
            carChild = s.carChildInput,
            carClass = s.carClassInput,
        )
        persist(
            session.copy(
                phone = s.session.phone,
                plate = s.plateInput.trim(),
                canDriver = true,
            ),
        )
        _state.update {
            it.copy(
                message = if (wasDriver) {
                    "Профиль машины сохранён"
                } else {
                    "Теперь можно возить. Меню → Сменить роль — выход на линию."
                },
                showCarSetup = false,
            )
        }
    }

    fun saveProfile() = launchSafe {
        val s = _state.value
        require(s.nameInput.isNotBlank()) { "Укажи имя" }
        // The phone is sent to the server as an empty string; the entered number is kept only in
        // the locally persisted session, as this message tells the user.
        require(s.phoneInput.length >= 5) { "Телефон остаётся на этом телефоне — укажи его" }
        val updated = repo.updateProfile(
            token = s.session.token,
            name = s.nameInput.trim(),
            phone = "",
            email = s.emailInput.trim(),
        )
        persist(
            updated.copy(
                phone = s.phoneInput.trim(),
                plate = s.session.plate,
            ),
        )
        _state.update { it.copy(message = "Профиль сохранён", showProfileEdit = false) }
    }

    fun uploadPhoto(kind: String, jpeg: ByteArray) = launchSafe {
        uploadPhotoAction(jpeg, this, kind)
    }

}
