/*
 * Renders one admin user row by casting the indexed item, deriving kill eligibility and enablement
 * from the UI state, and passing grant and kill callbacks to AdminUserCard; killing only stores
 * the user in pendingKillUser, which disables rows sharing that state until cleared.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.garreria.vizmi.data.model.AdminUser
import ru.garreria.vizmi.ui.VizmiUiState

/**
 * One row of the admin user list. The kill action is offered only for non-admin users
 * other than the signed-in one.
 */
private class AdminScreenUserItem(
    private val items: List<Any?>,
    private val state: VizmiUiState,
    private val onGrant: (Any?, Any?) -> Unit,
    private val pendingKillUser: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Items must be AdminUser at index i, or this cast throws ClassCastException.
        val user = items[i] as AdminUser
        val canKill = !user.isAdmin && user.id != state.session.userId
        // The row is disabled while loading or while any user is held in pendingKillUser.
        val enabled = !state.loading && pendingKillUser.value == null
        val onKill = if (canKill) {
            // Keyed on user, the same lambda survives recompositions until the row's user changes.
            remember(user) { { pendingKillUser.value = user } }
        } else {
            null
        }
        AdminUserCard(
            user = user,
            enabled = enabled,
            onGrant = { u, tier -> onGrant(u, tier) },
            onDelete = onKill,
        )
    }
}
