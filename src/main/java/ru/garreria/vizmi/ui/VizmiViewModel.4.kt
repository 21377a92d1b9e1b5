package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.garreria.vizmi.data.local.SessionStore
import ru.garreria.vizmi.data.model.AlertHow
import ru.garreria.vizmi.data.model.AlertWhen
import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.data.model.TripRating
import ru.garreria.vizmi.data.repo.VizmiRepository

class VizmiViewModel(application: Application) : AndroidViewModel(application) {

    private val store = SessionStore(application)
    /**
     * The repository and this view model share one SessionStore instance.
     */
    private val repo = VizmiRepository(application, store)
    private val _state = MutableStateFlow(VizmiUiState())

    /**
     * Text that is blank after trimming shows a hint and sends nothing. onSaved runs only after
     * the ticket is created.
     */
    fun submitSupport(text: String, onSaved: () -> Unit) = launchSafe {
        val t = text.trim()
        if (t.isEmpty()) { flash("Опиши обращение"); return@launchSafe }
        val sent = repo.createTicket(_state.value.session.token, t)
        flash("Обращение отправлено · #${sent.id}")
        refresh()
        // This extra warning appears only when the created ticket carries a non-blank reply.
        if (!sent.aiReply.isNullOrBlank()) warning("Ответ поддержки пришёл. Открой чат, если нужно уточнить.")
        closeSupport()
        onSaved()
    }
    fun closeSupport() = _state.update { it.copy(supportOpen = false) }

    fun askSwitchRole() = _state.update { it.copy(roleSwitchOpen = true) }
    fun dismissSwitchRole() = _state.update { it.copy(roleSwitchOpen = false) }

    fun skipRating() = launchSafe {
        val order = _state.value.rateOrder ?: return@launchSafe
        // A skip sends no rating, and the pending order is cleared only if the call returns.
        repo.rateOrder(_state.value.session.token, order.id, null, skip = true)
        _state.update {
            it.copy(
                rateOrder = null,
                tripCountingHint = "Оценку пропустили",
            )
        }
    }

    fun submitRating(rating: TripRating) = launchSafe {
        val order = _state.value.rateOrder ?: return@launchSafe
        // An overall score outside 1..5 throws before anything is sent, and sub-ratings are only
        // filled once it is valid.
        if (rating.overall !in 1..5) {
            throw IllegalArgumentException("Поставь общую оценку")
        }
        // sub-ratings outside 1..5 fall back to the overall score
        val fill: (Int) -> Int = { v -> v.takeIf { it in 1..5 } ?: rating.overall }
        // For example, overall 4 with comfort 0 sends comfort 4, while safety 5 stays 5.
        val ratingSubmit = rating.copy(
            comfort = fill(rating.comfort),
            safety = fill(rating.safety),
            carState = fill(rating.carState),
            carClean = fill(rating.carClean),
            polite = fill(rating.polite),
            talk = fill(rating.talk),
        )
        // The pending order is cleared only after this call returns, so a throwing call leaves it
        // set for another try.
        repo.rateOrder(_state.value.session.token, order.id, ratingSubmit, skip = false)
        _state.update {
            it.copy(
                rateOrder = null,
                tripCountingHint = "Спасибо за оценку",
            )
        }
    }

    fun skipPassengerRating() = launchSafe {
        val order = _state.value.ratePassengerOrder ?: return@launchSafe
        repo.ratePassenger(_state.value.session.token, order.id, null, skip = true)
        _state.update { it.copy(ratePassengerOrder = null) }
    }

    fun submitPassengerRating(stars: Int) = launchSafe {
        val order = _state.value.ratePassengerOrder ?: return@launchSafe
        // Stars outside 1..5 throw before the request, leaving the pending order in place.
        if (stars !in 1..5) throw IllegalArgumentException("Поставь оценку")
        repo.ratePassenger(_state.value.session.token, order.id, stars, skip = false)
        _state.update {
            it.copy(
                ratePassengerOrder = null,
                tripCountingHint = "Оценка сохранена",
            )
        }
    }

    /**
     * Each setter writes the store before updating the state.
     */
    fun setMapFollow(mode: MapFollowMode) {
        store.saveMapFollow(mode)
        _state.update { it.copy(mapFollow = mode) }
    }

    fun setDarkTheme(value: Boolean) {
        store.saveDarkTheme(value)
        _state.update { it.copy(darkTheme = value) }
    }

    fun setPalette(palette: ColorPalette) {
        store.savePalette(palette)
        _state.update { it.copy(palette = palette) }
    }

    fun setShowSpeed(value: Boolean) {
        store.saveShowSpeed(value)
        _state.update { it.copy(showSpeed = value) }
    }

    fun setAlertWhen(value: AlertWhen) {
        store.saveAlertWhen(value)
        _state.update { it.copy(alertWhen = value) }
    }

    fun setAlertHow(value: AlertHow) {
        store.saveAlertHow(value)
        _state.update { it.copy(alertHow = value) }
    }

}
