package ru.garreria.vizmi.ui

private suspend fun VizmiViewModel.deleteAccountAndBounce(password: String) {
    require(password.isNotBlank()) { "Введи пароль" }
    // The bounce to login happens only if deleteAccount returns without throwing.
    repo.deleteAccount(_state.value.session.token, password)
    bounceToLogin("Учётка удалена")
}
