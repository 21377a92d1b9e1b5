/*
 * Invoking it writes the captured user into the shared pending state and replaces any earlier
 * pending user. Nothing is deleted here.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.runtime.MutableState

import ru.garreria.vizmi.data.model.AdminUser

/**
 * Запрос удаления учётки — открывает подтверждение.
 */
internal class SetPendingKillUser(
    private val user: AdminUser,
    private val pendingKillUser: MutableState<AdminUser?>,
) : () -> Unit {
    override fun invoke() {
        pendingKillUser.value = user
    }
}
