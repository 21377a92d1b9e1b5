package ru.garreria.vizmi.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import ru.garreria.vizmi.VizmiLog
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.data.route.RouteService

// Route refresh: picks the start and end points, reuses the current route when it still
// fits, requests a new route and publishes the result to the state flow. Members used
// here from other parts of the class:
//   private fun pinnedFrom(s: VizmiUiState): GeoPointDto
//   private fun pinnedTo(s: VizmiUiState): GeoPointDto
//   private fun paintRemaining(lat: Double, lng: Double)
class VizmiViewModel(application: Application) : AndroidViewModel(application) {

    internal val _state = MutableStateFlow(VizmiUiState())
    val state: StateFlow<VizmiUiState> = _state.asStateFlow()

    private var lastRouteKey: String? = null

    private var offRouteStreak = 0

    private var lastRerouteAt: Long = 0L
    private var lastRerouteLat: Double = 0.0
    private var lastRerouteLng: Double = 0.0

    private var legPoints: List<Pair<Double, Double>> = emptyList()
    private var lastEtaLabel: String? = null
    private var legKey: String? = null
    private var legTotalM: Int = 0

    private val routeMutex = Mutex()


    private var fareHintHidden: Boolean = false

    internal suspend fun refreshRoute(forceFit: Boolean = false) {
        // A forced refresh waits for the lock, while an ordinary one returns at once if another
        // refresh is running. The mutex is not reentrant, so this must not be called from inside a
        // running refresh.
        if (forceFit) {
            routeMutex.lock()
        } else if (!routeMutex.tryLock()) {
            return
        }
        try {
            val snapshot = _state.value
            // A driver previewing another order while not on a driver trip keeps the preview route
            // untouched.
            if (snapshot.session.role == UserRole.DRIVER &&
                snapshot.previewRouteOrder != null &&
                snapshot.activeOrder?.isDriverTrip() != true
            ) {
                return
            }

            val order = snapshot.activeOrder
            val from = order?.from ?: pinnedFrom(snapshot)
            val to = order?.to ?: pinnedTo(snapshot)
            val rage = snapshot.drivers.firstOrNull { it.userId == order?.driverId }
                ?: snapshot.drivers.firstOrNull { it.busy }
            val sLat: Double; val sLng: Double; val dLat: Double; val dLng: Double; val whyLabel: String
            when {
                order != null && order.status == OrderStatus.IN_TRIP -> {
                    if (snapshot.session.role == UserRole.DRIVER) {
                        sLat = snapshot.myLat
                        sLng = snapshot.myLng
                    } else {
                        sLat = rage?.lat ?: snapshot.myLat
                        sLng = rage?.lng ?: snapshot.myLng
                    }
                    dLat = order.to.lat; dLng = order.to.lng; whyLabel = "до назначения"
                }
                order != null && order.status == OrderStatus.ARRIVED -> {
                    sLat = order.from.lat; sLng = order.from.lng
                    dLat = order.to.lat; dLng = order.to.lng; whyLabel = "по маршруту"
                }
                order != null && order.status == OrderStatus.ACCEPTED -> {
                    // Within 120 m of pickup the route already points to the destination. For
                    // example, a haversine result of 0.1 km gives 100 m, which is under 120.
                    val deepAtPickup =
                        RouteService.haversineKm(
                            snapshot.myLat, snapshot.myLng, order.from.lat, order.from.lng,
                        ) * 1000.0 < 120.0

                    if (snapshot.session.role == UserRole.DRIVER) {
                        sLat = snapshot.myLat
                        sLng = snapshot.myLng
                    } else {
                        // A passenger with no known driver position gets no route update at all.
                        val driver = rage ?: return
                        sLat = driver.lat
                        sLng = driver.lng
                    }
                    if (deepAtPickup) {
                        dLat = order.to.lat; dLng = order.to.lng; whyLabel = "до назначения"
                    } else {
                        dLat = order.from.lat; dLng = order.from.lng
                        whyLabel = if (snapshot.session.role == UserRole.PASSENGER) "до вас" else "до подачи"
                    }
                }
                to == null || from == null -> {
                    // No usable points: clear the drawn route
                    _state.update {
                        it.copy(
                            routePoints = emptyList(),
                            routeEtaText = if (order == null) it.routeEtaText else null,
                        )
                    }
                    return
                }
                else -> {
                    sLat = from.lat; sLng = from.lng
                    dLat = to.lat;   dLng = to.lng
                    whyLabel = "по маршруту"
                }
            }

            // The leg key combines order id, status and label. While it stays the same, the stored
            // leg points are repainted instead of requested again.
            val snapLeg = "${order?.id}-${order?.status}-$whyLabel"
            val executing = order != null &&
                order.status in setOf(
                    OrderStatus.ACCEPTED,
                    OrderStatus.ARRIVED,
                    OrderStatus.IN_TRIP,
                )
            // Stored points are reused only with at least two points, no forced fit, and fewer
            // than three off-route readings.
            if (executing && snapLeg == legKey &&
                legPoints.size >= 2 && !forceFit && offRouteStreak < 3
            ) {
                lastEtaLabel = whyLabel
                paintRemaining(snapshot.myLat, snapshot.myLng)
                return
            }

            // Locale.US keeps the decimal separator a dot on any device, and five decimals round
            // the coordinates. For example, 55.7558261 becomes "55.75583".
            val sFmt = String.format(Locale.US, "%.5f", sLat)
            val sFmt2 = String.format(Locale.US, "%.5f", sLng)
            val curKey = "$sFmt,$sFmt2,${String.format(Locale.US, "%.5f", dLat)},${String.format(Locale.US, "%.5f", dLng)},${order?.status}"

            val nowMs = System.currentTimeMillis()
            val movedM = RouteService.haversineKm(
                sLat, sLng, lastRerouteLat, lastRerouteLng,
            ) * 1000.0

            val distGate = if (executing) 220.0 else 80.0
            // Outside an executing order, the request is skipped when the key is unchanged, the
            // start moved less than the gate and under 15 s have passed.
            val geoUnchanged =
                !forceFit && !executing && curKey == lastRouteKey && movedM < distGate &&
                    nowMs - lastRerouteAt < 15000L
            if (geoUnchanged) return

            // During execution of the same leg, a new request is made at most once per 20 s unless
            // forced or off route.
            if (!forceFit && executing && snapLeg == legKey && offRouteStreak < 3 &&
                nowMs - lastRerouteAt < 20000L
            ) {
                lastEtaLabel = whyLabel
                paintRemaining(snapshot.myLat, snapshot.myLng)
                return
            }

            val route = RouteService.route(sLat, sLng, dLat, dLng)
            val straightChanged = curKey != lastRouteKey
            // The fare hint is shown again whenever the endpoints or status change.
            if (straightChanged) {
                fareHintHidden = false
            }
            lastRouteKey = curKey
            lastRerouteAt = nowMs
            lastRerouteLat = sLat
            lastRerouteLng = sLng
            lastEtaLabel = whyLabel
            offRouteStreak = 0
            legKey = snapLeg
            legPoints = route.points
            // At least 1, so the progress division never divides by zero.
            legTotalM = route.distanceM.coerceAtLeast(1)
            val statsLabel =
                "≈ ${route.minutes} мин $whyLabel · ${String.format(Locale.US, "%.1f", route.distanceM / 1000.0)} км"
            VizmiLog.i(
                "route",
                "$whyLabel start=$sLat,$sLng end=$dLat,$dLng m=${route.distanceM} $statsLabel",
            )
            _state.update {
                it.copy(
                    routePoints = route.points,
                    routeEtaText = statsLabel,
                    routeProgressPct = if (!executing && order != null && order.status != OrderStatus.PENDING) {
                        (1.0f - route.distanceM.toFloat() / legTotalM).coerceIn(0.0f, 0.98f)
                    } else {
                        0f
                    },
                    fitNonce = if (!forceFit && !straightChanged) it.fitNonce else it.fitNonce + 1,
                    suggestedFareRub = if (fareHintHidden) 0 else RouteService.suggestFareRub(route.distanceM),
                )
            }
            if (executing) {
                paintRemaining(snapshot.myLat, snapshot.myLng)
            }
        } finally {
            // Every early return inside the try passes through here, so the lock is always
            // released.
            routeMutex.unlock()
        }
    }
}
