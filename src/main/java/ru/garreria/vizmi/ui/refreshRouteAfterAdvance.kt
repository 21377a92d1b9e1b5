package ru.garreria.vizmi.ui

/**
 * Any failure from refreshRoute is swallowed, so advancing never fails over the route.
 */
private suspend fun VizmiViewModel.refreshRouteAfterAdvance() {
    runCatching { refreshRoute(zoomRouteToFit = true) }
}
