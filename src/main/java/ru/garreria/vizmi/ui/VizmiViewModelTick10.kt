package ru.garreria.vizmi.ui

internal suspend fun VizmiViewModel.tick10() {
    // Errors from refreshRoute are discarded; a failed refresh leaves the state unchanged.
    runCatching { refreshRoute() }
}
