package ru.garreria.vizmi.ui

internal suspend fun VizmiViewModel.submitSupport(text: String, onSaved: () -> Unit) {
    // Blank text throws before any request; onSaved runs only if sending succeeds.
    require(text.isNotBlank()) { "Напиши, в чём дело" }
    repo.sendSupport(_state.value.session.token, text.trim())
    onSaved()
}
