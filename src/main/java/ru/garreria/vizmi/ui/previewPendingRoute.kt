package ru.garreria.vizmi.ui

import java.util.Locale

import kotlinx.coroutines.flow.update

import ru.garreria.vizmi.VizmiLog
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.route.RouteService

private suspend fun VizmiViewModel.previewPendingRoute(order: RideOrder) {
    val route = runCatching {
        val line = RouteService.route(
            order.from.lat, order.from.lng,
            order.to.lat, order.to.lng,
        )
        // distanceM is in metres, so 2340 m gives 2.34 km, shown as "2.3"; Locale.US keeps a dot
        // separator.
        val km = line.distanceM / 1000.0
        VizmiLog.i("preview", "order=${order.id} fare=${order.offeredFare()} from=${order.from.lat},${order.from.lng} to=${order.to.lat},${order.to.lng} m=${line.distanceM}")
        _state.update { st ->
            // Only apply the route if the same order is still being previewed
            if (st.previewRouteOrder?.id != order.id) return@update st
            st.copy(
                routePoints = line.points,
                routeSummary = "≈ ${line.minutes} мин по заявке · ${"%.1f".format(Locale.US, km)} км",
                routeProgress = 0f,
                fitNonce = st.fitNonce + 1,
            )
        }
    }
    // Any failure in the block, including the routing call, only sets infoMessage and leaves the
    // route fields unchanged.
    route.onFailure { e ->
        _state.update { it.copy(infoMessage = e.message ?: "Не удалось построить маршрут") }
    }
}
