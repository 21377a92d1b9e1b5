package ru.garreria.vizmi.ui

internal suspend fun VizmiViewModel.tick7() {
    // Any refreshRoute failure is swallowed, so this never throws.
    runCatching { refreshRoute() }
}
