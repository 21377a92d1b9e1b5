package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.garreria.vizmi.data.local.SessionStore
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.data.repo.VizmiRepository

class VizmiViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application)
    internal val repo = VizmiRepository()
    internal val _state = MutableStateFlow(VizmiUiState(session = store.load()))
    private var lastRouteKey: String = ""
    private var legPoints: List<Pair<Double, Double>> = emptyList()
    private var legKey: String = ""

    fun changePassword(oldPassword: String, newPassword: String) {
        launchSafe {
            repo.changePassword(_state.value.session.token, oldPassword, newPassword)
        }
    }

    fun deleteAccount(password: String) {
        launchSafe {
            repo.deleteAccount(_state.value.session.token, password)
            // Runs only if deleteAccount returned without throwing.
            bounceToLogin(null)
        }
    }

    fun login() {
        launchSafe {
            val value = _state.value
            // require throws before any network call, so bad input never reaches the repository.
            require(value.emailInput.contains("@")) { "\u041f\u043e\u0447\u0442\u0430" }
            require(value.passwordInput.isNotBlank()) { "\u041f\u0430\u0440\u043e\u043b\u044c" }
            // The email is trimmed but the password is sent exactly as typed.
            val session = repo.login(value.emailInput.trim(), value.passwordInput)
            // Phone and plate are kept from the locally stored session.
            persist(session.copy(phone = store.load().phone, plate = store.load().plate))
            _state.update { it.copy(registerMode = false, resetMode = false) }
            settleRoleAfterAuth()
        }
    }

    fun cancelDriverPlate() {
        _state.update { it.copy(error = null, askDriverPlate = false) }
    }

    fun chooseRole(role: UserRole) {
        launchSafe {
            val value = _state.value
            val session = value.session
            // The plate falls back from the typed input to the session, then to the stored
            // session.
            val plate = value.plateInput.trim()
                .ifBlank { session.plate }
                .ifBlank { store.load().plate }
            // A driver cannot be chosen without a plate: ask for it first.
            if (role == UserRole.DRIVER && plate.isBlank()) {
                _state.update { it.copy(error = null, askDriverPlate = true) }
                return@launchSafe
            }
            // Merge the server answer with local data. A userId of 0 or a blank field falls back
            // to the other side. The capability flags are ORed, so neither side can clear them.
            // carChildSeats comes from the server even when it is 0.
            val fresh = repo.setRole(session.token, role, plate)
            // Merge the server answer with what is already known locally.
            persist(
                fresh.copy(
                    userId = session.userId.takeIf { it != 0L } ?: fresh.userId,
                    token = session.token.ifBlank { fresh.token },
                    name = session.name.ifBlank { fresh.name },
                    phone = session.phone.ifBlank { fresh.phone },
                    canPassenger = fresh.canPassenger || session.canPassenger,
                    canDriver = fresh.canDriver || session.canDriver,
                    plate = plate.ifBlank { session.plate },
                    carDescription = fresh.carDescription.ifBlank { session.carDescription },
                    carBody = fresh.carBody.ifBlank { session.carBody },
                    carSeats = if (fresh.carSeats > 0) fresh.carSeats else session.carSeats,
                    carChildSeats = fresh.carChildSeats,
                    carClass = fresh.carClass.ifBlank { session.carClass },
                )
            )
            // Clear the cached route and leg data from the previous role before polling again.
            lastRouteKey = ""
            legKey = ""
            legPoints = emptyList()
            resetPendingSeed()
            _state.update {
                it.copy(
                    routeOptions = emptyList(),
                    selectedRoute = null,
                    legPoints = emptyList(),
                    legLabel = null,
                    legProgress = 0f,
                    showSwitchRoleDialog = false,
                    askDriverPlate = false,
                )
            }
            loadPlaces()
            startPolling()
        }
    }

    fun switchRole() {
        askSwitchRole()
    }

    fun confirmSwitchRole(role: UserRole) {
        _state.update { it.copy(showSwitchRoleDialog = false) }
        // The dialog is closed even when the same role is picked again.
        if (role == _state.value.session.role) return
        chooseRole(role)
    }

    fun logout() {
        bounceToLogin(null)
    }

    fun setOnline(online: Boolean) {
        launchSafe {
            repo.setOnline(_state.value.session.token, online)
            // isOnline changes only after the server call returns; if it throws, the flag keeps
            // its old value.
            _state.update { it.copy(isOnline = online) }
        }
    }
}
