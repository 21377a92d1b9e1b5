/*
 * Home screen for either role, plus small widgets the role sheets share. VizmiHome wraps
 * HomeScaffoldBody in a modal drawer and passes it a lambda that builds CityMap from VizmiUiState.
 * Measured top-bar and sheet heights are kept in two remembered pixel states. These feed both the
 * sheet's dp padding and the map's vertical centre offset. Driver-only map features are switched
 * on by comparing the session role with DRIVER. The other functions read only their arguments and
 * keep no state, except a per-order note draft.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.data.model.Place
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.TripNotes
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.ui.VizmiUiState
import ru.garreria.vizmi.ui.map.CityMap

/**
 * Главный экран роли: карта под верхней панелью и нижним листом ([HomeScaffoldBody]),
 * меню — выдвижная панель ([HomeDrawerSheetContent]).
 */
@Composable
internal fun VizmiHome(
    state: VizmiUiState,
    roleLabel: String,
    start: Pair<Double, Double>?,
    finish: Pair<Double, Double>?,
    onCenter: () -> Unit,
    onDriverClick: ((DriverPin) -> Unit)?,
    onSwitchRole: (() -> Unit)?,
    onCarProfile: (() -> Unit)?,
    onLogout: () -> Unit,
    onProfile: () -> Unit,
    onHistory: () -> Unit,
    onSubscribe: () -> Unit,
    onIntro: () -> Unit,
    onLegal: () -> Unit,
    onSupport: () -> Unit,
    onSettings: () -> Unit,
    sheet: @Composable ColumnScope.() -> Unit,
) {
    // One drawer state and one coroutine scope are handed to both the drawer sheet and the
    // scaffold body, so both see the same open or closed value.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Both heights start at 0 px, so until a size is stored the sheet padding is 0.dp and the
    // centre offset is 0.
    val topPxState = remember { mutableIntStateOf(0) }
    val sheetPxState = remember { mutableIntStateOf(0) }
    // Flipped by the scaffold's collapse control; when true the sheet is capped at 64.dp instead
    // of 55% of the screen height.
    var collapsed by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // Screen height in dp from the current configuration, used only for the sheet cap: an 800.dp
    // screen gives a 440.dp cap.
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    // Rotation, follow mode, north-up and the speed readout are all gated on this.
    val isDriver = state.session.role == UserRole.DRIVER
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // The car item falls back to "Машина" when the plate is blank; the subscription
                // flag is computed the same way as for the scaffold's chip.
                HomeDrawerSheetContent(
                    scope = scope,
                    drawerState = drawerState,
                    onLogout = onLogout,
                    onSwitchRole = onSwitchRole,
                    onProfile = onProfile,
                    onHistory = onHistory,
                    onCarProfile = onCarProfile,
                    onSubscribe = onSubscribe,
                    onIntro = onIntro,
                    onLegal = onLegal,
                    onSupport = onSupport,
                    carProfileLabel = state.session.plate.ifBlank { "Машина" },
                    subscribeActive = state.session.driverSubActive(),
                )
            }
        },
    ) {
        // sheetDp converts the stored pixel height with the current density, e.g. 880 px at
        // density 2.75 is 320.dp. followEnabled compares with true, so having no active order
        // counts as false. The centre offset uses integer division: a 200 px top bar and an 800 px
        // sheet give (200 − 800) / 2 = −300. The result of HomeScaffoldBody(...) is invoked at
        // once by the trailing ().
        HomeScaffoldBody(
            showSheetCollapse = true,
            onToggleSheetCollapse = { collapsed = !collapsed },
            sheetDp = with(density) { sheetPxState.intValue.toDp() },
            map = { sheetDp, drawerOpen, centerOffsetY, topDp ->
                CityMap(
                    modifier = Modifier.fillMaxSize(),
                    lat = state.myLat,
                    lng = state.myLng,
                    drivers = state.drivers,
                    start = start,
                    finish = finish,
                    route = state.route,
                    // Every bump of the nonce («где я», first fix) recentres the map.
                    headingKey = state.mapCenterNonce,
                    routeVersion = state.fitNonce,
                    northUp = isDriver,
                    bearing = state.selfHeading,
                    rotateMap = isDriver && state.mapFollow == MapFollowMode.ROTATE,
                    followEnabled = isDriver && state.activeOrder?.isDriverTrip() == true,
                    showMine = state.hasGps,
                    myUserId = state.session.userId,
                    bottomPadding = sheetDp,
                    onRecenter = onCenter,
                    onDriverClick = onDriverClick,
                    showZoomButtons = !drawerOpen,
                    mapOffsetPx = centerOffsetY,
                    showSpeed = isDriver && state.showSpeed,
                    speedKmh = state.speedKmh,
                    topPadding = topDp,
                )
            },
            drawerOpen = drawerState.isOpen,
            // The car sits in the middle of the strip left between the top bar and the sheet.
            centerOffsetY = (topPxState.intValue - sheetPxState.intValue) / 2,
            density = density,
            topPxState = topPxState,
            subtitle = state.routeEtaText.orEmpty(),
            scope = scope,
            drawerState = drawerState,
            demo = state.demo,
            showSubscribeChip = isDriver,
            subscribeActive = state.session.driverSubActive(),
            onSubscribe = onSubscribe,
            onSettings = onSettings,
            titleLeading = {},
            roleLabel = roleLabel,
            title = "VizMi",
            subscribeUntilLabel = formatDriverSubLeft(state.session.driverPaidUntilMs),
            sheetPxState = sheetPxState,
            maxSheet = if (collapsed) 64.dp else screenH * 0.55f,
            scroll = scroll,
            content = sheet,
            sheetCollapsed = collapsed,
        )()
    }
}

/** Точка метки: явная точка, иначе выбранное место каталога. */
internal fun pinOf(point: GeoPointDto?, placeId: Long?, places: List<Place>): Pair<Double, Double>? =
    point?.let { it.lat to it.lng } ?: places.firstOrNull { it.id == placeId }?.let { it.lat to it.lng }

/** Переписка по заказу и поле новой записки, пока писать можно. */
@Composable
internal fun TripNoteThread(order: RideOrder, passengerView: Boolean, enabled: Boolean, onSend: (String) -> Unit) {
    // Every stored note line is printed, even after new notes can no longer be sent; who() picks
    // the author label from the viewer's side.
    order.noteLines().forEach { line ->
        Text("${line.who(passengerView)} ${line.clock}: ${line.text}", style = MaterialTheme.typography.bodySmall)
    }
    if (order.canTripNote) {
        // Keyed on the order id, so switching to another order starts from an empty draft instead
        // of carrying text over.
        var text by remember(order.id) { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is cut to TripNotes.MAX_LEN characters as it arrives, so pasted text that is
            // too long is truncated rather than refused.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(TripNotes.MAX_LEN) },
                label = { Text("Сообщение") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // The draft is cleared as soon as onSend returns, with no success callback as in
            // SupportScreen; enabled gates only the button, so the field stays editable.
            TextButton(onClick = { onSend(text); text = "" }, enabled = enabled) { Text("Отправить") }
        }
    }
}

/** Баннер «просят перезвонить», пока вторая сторона ждёт звонка и баннер не закрыт. */
@Composable
internal fun IncomingCallBanner(state: VizmiUiState, from: String, title: String, onDismiss: () -> Unit) {
    val o = state.activeOrder ?: return
    // The suppression key joins the order id, the requesting side and the phone. Dismissing
    // therefore hides only this exact request: a new number, or a request from the other side,
    // gives a new key and the banner returns.
    val key = "${o.id}|${o.callFrom}|${o.callPhone}"
    // Shown only when the request came from the side named by from, carries a non-blank phone and
    // has a key that differs from state.suppressedCallKey.
    if (o.callFrom != from || o.callPhone.isBlank() || state.suppressedCallKey == key) return
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(o.callPhone)
            }
            // This composable never writes suppressedCallKey itself; the button only reports the
            // dismissal.
            TextButton(onClick = onDismiss) { Text("Понятно") }
        }
    }
}

/**
 * Yes/no dialog: tapping outside and the "Нет" button both call onDismiss, so the two cannot be
 * told apart; only the confirm button calls onConfirm.
 */
@Composable
internal fun ConfirmDialog(text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Нет") } },
    )
}

/** Строка из пяти звёзд; описание кнопки — «<подпись> <число>». */
@Composable
internal fun StarsRow(label: String, value: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        (1..5).forEach { n ->
            IconButton(onClick = { onChange(n) }) {
                // Star n is filled when n ≤ value. A value of 3 fills stars 1–3 and outlines 4–5,
                // 0 leaves all five outlined, and anything above 5 fills all five. A tap reports n
                // itself, so tapping the current rating again sends the same number rather than
                // clearing it.
                Icon(if (n <= value) Icons.Rounded.Star else Icons.Rounded.StarBorder, "$label $n")
            }
        }
    }
}
