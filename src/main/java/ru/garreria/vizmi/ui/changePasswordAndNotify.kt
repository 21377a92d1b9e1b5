package ru.garreria.vizmi.ui

import kotlinx.coroutines.flow.update

private suspend fun VizmiViewModel.changePasswordAndNotify(oldPassword: String, newPassword: String) {
    // Both checks throw IllegalArgumentException before any request, and the message is set only
    // if changePassword returns.
    require(oldPassword.isNotBlank()) { "Введи текущий пароль" }
    require(newPassword.length >= 6) { "Новый пароль от 6 символов" }
    repo.changePassword(_state.value.session.token, oldPassword, newPassword)
    _state.update { it.copy(infoMessage = "Пароль изменён") }
}
