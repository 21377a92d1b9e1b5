/*
 * Shows an osmdroid MapView inside Compose with the device position, other drivers, a route line
 * and start/finish pins, plus zoom buttons and a speed badge. The factory builds the view once.
 * The update block runs on each recomposition and compares a summary string with the previous one.
 * When nothing changed, it only moves the "Вы" marker; otherwise it rebuilds all markers and
 * polylines. Touching the map writes a deadline that pauses follow mode for 6.5 s through a
 * LaunchedEffect, and a new positive headingKey clears that pause. Remembered one-element arrays
 * carry values between the view callbacks and composition without causing recomposition.
 */
package ru.garreria.vizmi.ui.map

import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.ui.theme.LocalVizmiAccents
import kotlin.math.abs

/**
 * headingKey above 0 and different from the last value counts as a new order and recenters the
 * map. routeVersion triggers one zoom-to-fit per value. northUp chooses a car icon over a flag for
 * the device. mapOffsetPx moves the map center and the follow overlay down by that many pixels.
 */
@Composable
fun CityMap(
    modifier: Modifier = Modifier,
    lat: Double,
    lng: Double,
    drivers: List<DriverPin> = emptyList(),
    start: Pair<Double, Double>? = null,
    finish: Pair<Double, Double>? = null,
    route: List<Pair<Double, Double>> = emptyList(),
    headingKey: Int = 0,
    /** Bumps when the route geometry changes — zoom to fit the full route once */
    routeVersion: Int = 0,
    northUp: Boolean = false,
    bearing: Float = 0f,
    /** When true, the whole map rotates opposite to movement (driver drives "up") */
    rotateMap: Boolean = false,
    followEnabled: Boolean = false,
    /** When false, the "you" marker is hidden */
    showMine: Boolean = true,
    /** User id of this device — its pin is drawn as "mine" */
    myUserId: Long? = null,
    /** Extra bottom padding for the zoom controls */
    bottomPadding: Dp = 0.dp,
    onRecenter: (() -> Unit)? = null,
    onDriverClick: ((DriverPin) -> Unit)? = null,
    /** When false, the zoom buttons are hidden and the map ignores touches */
    showZoomButtons: Boolean = true,
    mapOffsetPx: Int = 0,
    showSpeed: Boolean = false,
    speedKmh: Int = 0,
    topPadding: Dp = 0.dp,
) {
    // Epoch milliseconds until which follow mode stays paused, where 0 means no pause. Every write
    // restarts the LaunchedEffect below.
    var holdUntil by remember { mutableLongStateOf(0L) }
    // Written right away by the touch listener, while holdUntil is only set later through
    // View.post. The effect checks this copy before locking follow again, so a touch whose posted
    // write hasn't landed yet still holds the pause.
    val holdRef = remember { longArrayOf(0L) }
    val followLocked = remember { mutableStateOf(true) }
    // Icon size from the last update pass, read by the centered overlay Image. It stays 56 until
    // the first update runs.
    var carSizePx by remember { mutableIntStateOf(56) }
    // Start at -1 so the first headingKey, even 0, counts as a change. Because freshOrder needs a
    // key above 0, a first key of 0 is only recorded.
    val lastHeadingKey = remember { intArrayOf(-1) }
    val lastRouteVersion = remember { intArrayOf(-1) }
    // Every summary contains '|', so it never equals this initial value and the first update
    // always rebuilds the overlays.
    val lastSummary = remember { arrayOf("") }
    val mapView = remember { arrayOfNulls<MapView>(1) }
    // The touch listener is created once, so it reads showZoomButtons through this array, which is
    // refreshed on every recomposition.
    val interactiveRef = remember { booleanArrayOf(true) }
    interactiveRef[0] = showZoomButtons

    // A new holdUntil cancels the previous run and its delay, so only the latest deadline counts.
    LaunchedEffect(holdUntil) {
        if (holdUntil <= 0L) {
            followLocked.value = true
            return@LaunchedEffect
        }
        followLocked.value = false
        // Example: a touch at time T sets holdUntil to T+6500. The effect sleeps about 6500 ms and
        // then locks follow again if no later touch has moved holdRef past now.
        val wait = holdUntil - System.currentTimeMillis()
        if (wait > 0) delay(wait)
        if (System.currentTimeMillis() >= holdRef[0]) followLocked.value = true
    }
    val followActive = followEnabled && followLocked.value

    // Pauses and detaches the MapView when the composable leaves, matching the onResume in the
    // factory, and clears the holder so the zoom buttons do nothing afterwards.
    DisposableEffect(Unit) {
        onDispose {
            mapView[0]?.onPause()
            mapView[0]?.onDetach()
            mapView[0] = null
        }
    }

    Box(modifier.clip(RectangleShape)) {
        AndroidView(
            factory = { context ->
                MapView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Keeps map drawing and any map rotation inside the view bounds, together with
                    // the RectangleShape clips on the Box and the AndroidView.
                    clipToOutline = true
                    clipChildren = true
                    clipToPadding = true
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    isClickable = true
                    isFocusable = true
                    // Keep parents from intercepting the map gestures
                    setOnTouchListener { v, ev ->
                        if (!interactiveRef[0]) return@setOnTouchListener true
                        when (ev.actionMasked) {
                            MotionEvent.ACTION_DOWN,
                            MotionEvent.ACTION_MOVE,
                            MotionEvent.ACTION_POINTER_DOWN -> {
                                // Stops parent views from taking over the drag or pinch once it
                                // has started on the map.
                                v.parent?.requestDisallowInterceptTouchEvent(true)
                                // Manual pan/zoom pauses follow mode for a while
                                val until = System.currentTimeMillis() + 6500L
                                holdRef[0] = until
                                v.post { holdUntil = until }
                            }
                        }
                        // Returning false lets MapView still handle the gesture itself.
                        false
                    }
                    // Hides osmdroid's own zoom buttons, since the composable draws its own below.
                    zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                    isHorizontalMapRepetitionEnabled = false
                    isVerticalMapRepetitionEnabled = false
                    // Zoom is limited to 12–19 and starts at 16 on the initial coordinates. Later
                    // changes to lat and lng reach the map only through the update block.
                    minZoomLevel = 12.0
                    maxZoomLevel = 19.0
                    controller.setZoom(16.0)
                    controller.setCenter(GeoPoint(lat, lng))
                    onResume()
                    addMapListener(object : org.osmdroid.events.MapListener {
                        override fun onScroll(event: org.osmdroid.events.ScrollEvent?): Boolean = false
                        // Scales only car markers, found by their "mine"/"other" snippet, to the
                        // new zoom size and restyles route lines. Flag and pin sizes change on the
                        // next rebuild, because sizePx is part of the summary.
                        override fun onZoom(event: org.osmdroid.events.ZoomEvent?): Boolean {
                            val newPx = CarMarkerIcon.sizePx(this@apply)
                            overlays.filterIsInstance<Marker>()
                                .filter { it.snippet == "mine" || it.snippet == "other" }
                                .forEach { marker ->
                                    marker.icon = CarMarkerIcon.drawable(context, newPx, marker.snippet == "mine")
                                    marker.setAnchor(0.5f, 0.5f)
                                }
                            overlays.filterIsInstance<Polyline>().forEach { line ->
                                styleRouteLine(line, this@apply)
                            }
                            invalidate()
                            // Returning false leaves the event unconsumed for other listeners.
                            return false
                        }
                    })
                    mapView[0] = this
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .clip(RectangleShape),
            update = { map ->
                val sizePx = CarMarkerIcon.sizePx(map)
                carSizePx = sizePx
                map.setMapCenterOffset(0, mapOffsetPx)
                val geo = GeoPoint(lat, lng)

                if (rotateMap) {
                    // The target orientation is -bearing. The loops fold the difference into
                    // -180..180 so the turn takes the short way. Example: orientation 170 and
                    // bearing 170 give delta -340, folded to 20.
                    var delta = -bearing - map.mapOrientation
                    while (delta > 180f) delta -= 360f
                    while (delta < -180f) delta += 360f
                    // Ease rotation toward the target bearing
                    if (abs(delta) > 0.25f) {
                        // Each update closes 16% of the gap. From 0 toward bearing 90, delta -90
                        // becomes orientation -14.4. The easing advances only when an update runs.
                        map.mapOrientation = map.mapOrientation + delta * 0.16f
                    }
                } else if (abs(map.mapOrientation) > 0.4f) {
                    // Without map rotation, the orientation decays by 22% per update toward north
                    // once it is above 0.4 degrees.
                    map.mapOrientation = map.mapOrientation * 0.78f
                }

                val freshOrder = headingKey != lastHeadingKey[0] && headingKey > 0
                if (headingKey != lastHeadingKey[0]) {
                    // Any change is recorded, but only keys above 0 trigger the recenter below.
                    lastHeadingKey[0] = headingKey
                    if (freshOrder) {
                        // A new order resumes follow mode and recenters on the current position
                        holdRef[0] = 0L
                        holdUntil = 0L
                        followLocked.value = true
                        // Posted so it runs after this pass. It zooms in to 17.5 only when below
                        // 16.5, then animates to the position.
                        map.post {
                            if (map.zoomLevelDouble < 16.5) {
                                map.controller.setZoom(17.5)
                            }
                            map.controller.animateTo(geo)
                            map.setExpectedCenter(geo)
                        }
                    }
                }
                if (followActive) {
                    // While following, the map snaps to the position on every update, which
                    // overrides manual panning once the pause ends.
                    map.controller.setCenter(geo)
                    map.setExpectedCenter(geo)
                }

                val showMineMarker = showMine && (!followActive || !northUp)
                val summary = buildString {
                    append(drivers.joinToString { "${it.userId}:${"%.5f".format(it.lat)}:${"%.5f".format(it.lng)}:${it.heading.toInt()}:${it.busy}" })
                    append('|').append(route.size)
                    append('|').append(route.firstOrNull()).append(route.lastOrNull())
                    append('|').append(start).append(finish)
                    append('|').append(northUp)
                    append('|').append(rotateMap)
                    append('|').append(followEnabled)
                    append('|').append(showMineMarker)
                    append('|').append(myUserId)
                    append('|').append(sizePx)
                }
                if (summary == lastSummary[0] && headingKey == lastHeadingKey[0] && routeVersion == lastRouteVersion[0]) {
                    // Fast path. Only the own marker, found by its title, moves or turns, without
                    // rebuilding the overlay list.
                    map.overlays.filterIsInstance<Marker>().firstOrNull { it.title == "Вы" }?.let { marker ->
                        val moved = marker.position.latitude != geo.latitude || marker.position.longitude != geo.longitude
                        // Rotation is compared only for the car icon, since the flag never
                        // rotates.
                        val rotationChanged = northUp && marker.rotation != (if (rotateMap) 0f else bearing)
                        if (moved || rotationChanged) {
                            marker.position = geo
                            if (northUp) {
                                marker.rotation = if (rotateMap) 0f else bearing
                                marker.isFlat = false
                            }
                            map.invalidate()
                        }
                    }
                    return@AndroidView
                }
                lastSummary[0] = summary

                map.overlays.filterIsInstance<Marker>().forEach { map.overlays.remove(it) }
                map.overlays.filterIsInstance<Polyline>().forEach { map.overlays.remove(it) }

                if (route.size >= 2) {
                    val line = Polyline().apply {
                        outlinePaint.color = android.graphics.Color.parseColor("#22A85A")
                        outlinePaint.strokeCap = android.graphics.Paint.Cap.ROUND
                        outlinePaint.strokeJoin = android.graphics.Paint.Join.ROUND
                        outlinePaint.isAntiAlias = true
                        // The width depends on the current zoom, and onZoom restyles the line
                        // later as zoom changes.
                        styleRouteLine(this, map)
                        setPoints(route.map { GeoPoint(it.first, it.second) })
                    }
                    map.overlays.add(line)
                }

                if (showMineMarker) {
                    val mine = Marker(map).apply {
                        position = geo
                        title = "Вы"
                        // With a rotating map the car is drawn unrotated, and otherwise it turns
                        // by bearing. isFlat false keeps it screen-aligned.
                        if (northUp) {
                            snippet = "mine"
                            icon = map.carBitmap(sizePx, mine = true)
                            setAnchor(0.5f, 0.5f)
                            rotation = if (rotateMap) 0f else bearing
                            isFlat = false
                        } else {
                            // The flag is 1.35 times the car size, clamped to 56–120 px. For
                            // example, sizePx 56 gives 75. It is anchored at its bottom so the tip
                            // sits on the position.
                            icon = FlagMarkerIcon.drawable(
                                map.context,
                                (sizePx * 1.35f).toInt().coerceIn(56, 120),
                            )
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                            isFlat = false
                        }
                    }
                    map.overlays.add(mine)
                }

                start?.let { (a, b) ->
                    val size = (sizePx * 2.1f).toInt().coerceIn(72, 140)
                    val (drawable, anchorY) = RoutePinIcons.start(map.context, size)
                    map.overlays.add(
                        Marker(map).apply {
                            position = GeoPoint(a, b)
                            title = "Старт"
                            icon = drawable
                            setAnchor(Marker.ANCHOR_CENTER, anchorY)
                            isFlat = false
                        }
                    )
                }

                finish?.let { (a, b) ->
                    val size = (sizePx * 2.1f).toInt().coerceIn(72, 140)
                    val (drawable, anchorY) = RoutePinIcons.finish(map.context, size)
                    map.overlays.add(
                        Marker(map).apply {
                            position = GeoPoint(a, b)
                            title = "Финиш"
                            icon = drawable
                            setAnchor(Marker.ANCHOR_CENTER, anchorY)
                            isFlat = false
                        }
                    )
                }

                drivers.forEach { driver ->
                    val mine = driver.busy || (myUserId != null && driver.userId == myUserId)
                    map.overlays.add(
                        Marker(map).apply {
                            position = GeoPoint(driver.lat, driver.lng)
                            title = driver.plate.ifBlank { driver.name }
                            snippet = if (mine) "mine" else "other"
                            // Kept on the marker so the click listener can hand the DriverPin back
                            // to onDriverClick.
                            relatedObject = driver
                            icon = map.carBitmap(sizePx, mine)
                            setAnchor(0.5f, 0.5f)
                            rotation = driver.heading
                            // A flat marker turns with the map, so heading stays relative to
                            // geography when the map is rotated.
                            isFlat = true
                            setOnMarkerClickListener { marker, _ ->
                                (marker.relatedObject as? DriverPin)?.let { onDriverClick?.invoke(it) }
                                // Returning true consumes the tap even when onDriverClick is null.
                                true
                            }
                        }
                    )
                }

                if (!freshOrder && routeVersion != lastRouteVersion[0] && routeVersion > 0) {
                    lastRouteVersion[0] = routeVersion
                    val points = buildList {
                        add(geo)
                        start?.let { add(GeoPoint(it.first, it.second)) }
                        finish?.let { add(GeoPoint(it.first, it.second)) }
                        route.forEach { add(GeoPoint(it.first, it.second)) }
                    }
                    // The position is always in the list, so one more point is enough. The fit is
                    // animated with a 110 px border.
                    if (points.size >= 2) {
                        map.post {
                            map.zoomToBoundingBox(
                                BoundingBox.fromGeoPoints(points),
                                true,
                                110,
                            )
                        }
                    }
                }
                map.invalidate()
            },
        )

        // The overlay Image stays at the view center, shifted by the same mapOffsetPx as the map
        // center, so it lines up with the followed position.
        if (followActive && showMine && northUp) {
            val context = LocalContext.current
            val density = LocalDensity.current
            // The bitmap is rebuilt only when the size or context changes, with a 32 px minimum.
            val overlayBitmap = remember(carSizePx, context) {
                CarMarkerIcon.small(context, carSizePx.coerceAtLeast(32))
            }
            val overlaySize = with(density) { carSizePx.toDp() } * 1.15f
            Image(
                bitmap = overlayBitmap.asImageBitmap(),
                contentDescription = "Вы",
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset { IntOffset(0, mapOffsetPx) }
                    .size(overlaySize)
                    .rotate(if (rotateMap) 0f else bearing),
            )
        }

        // The badge sits below topPadding at the top-right and shows speedKmh as given.
        if (showSpeed) {
            val accents = LocalVizmiAccents.current
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = topPadding + 8.dp, end = 12.dp),
                shape = RoundedCornerShape(50),
                color = accents.saleContainer,
                contentColor = accents.onSale,
            ) {
                Text(
                    text = "$speedKmh км/ч",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }

        Column(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = 12.dp,
                    bottom = 12.dp + bottomPadding,
                    start = 12.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // The recenter button also appears only while the zoom buttons are shown.
            if (showZoomButtons) {
                // The zoom buttons do nothing once the holder is cleared on dispose.
                MapFab({ mapView[0]?.controller?.zoomIn() }, { Icon(Icons.Default.Add, "+") })
                MapFab({ mapView[0]?.controller?.zoomOut() }, { Icon(Icons.Default.Remove, "−") })
                if (onRecenter != null) {
                    MapFab(onRecenter, { Icon(Icons.Default.MyLocation, "Моё местоположение") })
                }
            }
        }
    }
}

/**
 * Shorthand that takes the context from the MapView for CarMarkerIcon.
 */
private fun MapView.carBitmap(size: Int, mine: Boolean) =
    CarMarkerIcon.drawable(context, size, mine)

/** Route line width grows with the zoom level */
private fun styleRouteLine(line: Polyline, map: MapView) {
    // The width grows 0.95 units per zoom level from 5.5 at zoom 12 and is capped at 12. For
    // example, zoom 16 gives 9.3, and zoom 18.84 or above gives 12. The result is multiplied by
    // screen density to get pixels.
    val zoom = map.zoomLevelDouble
    val baseWidth = ((zoom - 12.0) * 0.95 + 5.5).coerceIn(5.5, 12.0)
    val density = map.resources.displayMetrics.density
    line.outlinePaint.strokeWidth = (baseWidth * density).toFloat()
    line.outlinePaint.color = android.graphics.Color.parseColor("#22A85A")
}

/**
 * Small button with surface background and primary-colored icon, used for zoom and recenter.
 */
@Composable
private fun MapFab(onClick: () -> Unit, icon: @Composable () -> Unit) {
    SmallFloatingActionButton(
        onClick = onClick,
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
        content = icon,
    )
}
