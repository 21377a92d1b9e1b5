package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.garreria.vizmi.data.model.AdminOrder
import ru.garreria.vizmi.data.model.AdminSnapshot
import ru.garreria.vizmi.data.model.DriverPlan
import ru.garreria.vizmi.data.repo.VizmiRepository

class VizmiViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = VizmiRepository(application)
    private val _state = MutableStateFlow(VizmiUiState())

    fun saveAdminPlans(plans: List<DriverPlan>) = launchSafe {
        val session = _state.value.session
        val saved = repo.adminSavePlans(session.token, plans)
        _state.update { it.copy(message = "Тарифы сохранены", adminPlans = saved) }
    }

    fun adminResetAllSubs() = launchSafe {
        repo.adminResetSubs(_state.value.session.token)
        // Fetching after the reset request makes the lists show the post-reset data.
        val (admin, orders) = fetchAdmin()
        // Mirrors the server-wide reset in the local session: no active plan, zero end time and
        // empty visibility, while the two flags come from the refreshed snapshot.
        persist(_state.value.session.copy(
            subActive = false,
            subPlan = "",
            subscriptionEndsAt = 0,
            subRequired = admin.subRequired,
            debugEnded = admin.debugEnded,
            driverVisibility = "",
        ))
        _state.update { it.copy(message = "Сроки подписок сброшены", adminUsers = admin.users, adminOrders = orders, adminPlans = admin.plans) }
    }

    fun adminDeleteUser(userId: Long) = launchSafe {
        repo.adminDeleteUser(_state.value.session.token, userId)
        val (admin, orders) = fetchAdmin()
        // The deletion may change these two server flags, so they are reread from the snapshot.
        persist(_state.value.session.copy(subRequired = admin.subRequired, debugEnded = admin.debugEnded))
        _state.update { it.copy(message = "Пользователь удалён", adminUsers = admin.users, adminOrders = orders, adminPlans = admin.plans) }
    }

    fun adminDeleteOrder(orderId: Long) = launchSafe {
        repo.adminDeleteOrder(_state.value.session.token, orderId)
        val (admin, orders) = fetchAdmin()
        persist(_state.value.session.copy(subRequired = admin.subRequired, debugEnded = admin.debugEnded))
        _state.update { it.copy(message = "Заказ удалён", adminUsers = admin.users, adminOrders = orders, adminPlans = admin.plans) }
    }

    // A failure while loading orders falls back to an empty list; the user snapshot is required.
    private suspend fun fetchAdmin(): Pair<AdminSnapshot, List<AdminOrder>> {
        val token = _state.value.session.token
        val data = repo.adminUsers(token)
        val orders = runCatching { repo.adminOrders(token) }.getOrDefault(emptyList())
        return data to orders
    }

    fun openProfile() = _state.update {
        // Profile fields are reseeded from the session on every open, which discards any earlier
        // unsaved edits and drafts.
        it.copy(profileName = it.session.name, profilePhone = it.session.phone, message = null, profileEmail = it.session.email, profileNewEmail = "", profileOpen = true)
    }

    fun closeProfile() = _state.update {
        it.copy(profileNewEmail = "", profileOpen = false)
    }

    /**
     * Input is truncated to its first 280 characters, so longer text is dropped without notice.
     */
    fun onWish(value: String) = _state.update { it.copy(wish = value.take(280)) }

    fun onWantBody(value: String) = _state.update { it.copy(wantBody = value) }

    fun onWantClass(value: String) = _state.update { it.copy(wantClass = value) }

}
