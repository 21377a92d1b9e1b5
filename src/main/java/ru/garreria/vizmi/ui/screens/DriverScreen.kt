/*
 * Drives the driver's home screen from VizmiUiState and picks one of three sheet contents in
 * priority order: a pending passenger rating first, then the driver's own active trip, then the
 * online switch with the list of open requests. The map route follows the active trip, or the
 * preview order when there is no trip. All actions leave through callbacks, and the only local
 * state is the draft star count and which request card is expanded. Three confirmation dialogs sit
 * outside the sheet and appear whenever their flags in the state are set.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.ui.VizmiUiState
import ru.garreria.vizmi.ui.theme.LocalVizmiAccents

/** Главный экран водителя: линия и заявки, затем ход поездки, затем оценка пассажира. */
@Composable
fun DriverScreen(
    state: VizmiUiState,
    onGoOnline: () -> Unit,
    onGoOffline: () -> Unit,
    onOrderClick: (RideOrder) -> Unit,
    onAccept: (Long) -> Unit,
    onArrived: () -> Unit,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onConfirmFinish: () -> Unit,
    onDismissFinish: () -> Unit,
    onCancelTrip: () -> Unit,
    onConfirmRelease: () -> Unit,
    onDismissRelease: () -> Unit,
    onNoShow: () -> Unit,
    onConfirmNoShow: () -> Unit,
    onDismissNoShow: () -> Unit,
    onChatSend: (String) -> Unit,
    onCall: () -> Unit,
    onDismissIncomingCall: () -> Unit,
    onRatePassenger: (Int) -> Unit,
    onSkipPassengerRating: () -> Unit,
    onSwitchRole: (() -> Unit)?,
    onCenter: () -> Unit,
    onSettings: () -> Unit,
    onProfile: () -> Unit,
    onCarProfile: () -> Unit,
    onHistory: () -> Unit,
    onSupport: () -> Unit,
    onLegal: () -> Unit,
    onLogout: () -> Unit,
    onSubscribe: () -> Unit,
    onIntro: () -> Unit,
) {
    // An active order counts only if isDriverTrip() holds. Otherwise the screen treats the driver
    // as having no trip, and the map falls back to the preview order.
    val order = state.activeOrder?.takeIf { it.isDriverTrip() }
    val shown = order ?: state.previewRouteOrder
    VizmiHome(
        state = state,
        roleLabel = "Водитель",
        start = shown?.from?.let { it.lat to it.lng },
        finish = shown?.to?.let { it.lat to it.lng },
        onCenter = onCenter,
        onDriverClick = null,
        onSwitchRole = onSwitchRole,
        onCarProfile = onCarProfile,
        onLogout = onLogout,
        onProfile = onProfile,
        onHistory = onHistory,
        onSubscribe = onSubscribe,
        onIntro = onIntro,
        onLegal = onLegal,
        onSupport = onSupport,
        onSettings = onSettings,
    ) {
        val rate = state.ratePassengerOrder
        // The rating branch is checked first, so an order awaiting a passenger rating hides both
        // the active trip and the request list until the rating is sent or skipped.
        when {
            rate != null -> {
                // The star count is remembered per order id, so a new order to rate starts again
                // from zero stars. Zero is also the value sent if Оценить is pressed before any
                // star is chosen.
                var stars by remember(rate.id) { mutableStateOf(0) }
                Text("Оцените пассажира", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // A blank passenger name is shown as "Пассажир".
                StarsRow(rate.passengerName.ifBlank { "Пассажир" }, stars) { stars = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onRatePassenger(stars) }, enabled = !state.loading) { Text("Оценить") }
                    TextButton(onClick = onSkipPassengerRating, enabled = !state.loading) { Text("Пропустить") }
                }
            }
            order != null -> {
                Text(driverStatus(order.status), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                PassengerTitle(order)
                OrderAddresses(order)
                FareWithEstimate(order)
                ExtraInfoLine(order)
                IncomingCallBanner(state, "passenger", "Пассажир просит перезвонить", onDismissIncomingCall)
                TripNoteThread(order, passengerView = false, enabled = !state.loading, onSend = onChatSend)
                // The main button moves the trip forward one step: ACCEPTED leads to the arrived
                // action, ARRIVED to the start action, and any other status, such as IN_TRIP, to
                // the finish action.
                when (order.status) {
                    OrderStatus.ACCEPTED -> WideButton("Я на месте", onArrived, enabled = !state.loading)
                    OrderStatus.ARRIVED -> WideButton("Поехали", onStart, enabled = !state.loading)
                    else -> WideButton("Завершить поездку", onFinish, enabled = !state.loading)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onCall, enabled = !state.loading) { Text("Попросить звонок") }
                    // The release button appears only when the order's canRelease flag allows it.
                    if (order.canRelease) TextButton(onClick = onCancelTrip, enabled = !state.loading) { Text("Отказаться") }
                }
                // A no-show can be reported only once the driver has marked arrival.
                if (order.status == OrderStatus.ARRIVED) {
                    TextButton(onClick = onNoShow, enabled = !state.loading) { Text("Пассажир не пришёл") }
                }
            }
            else -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (state.driverOnline) "На линии" else "Не на линии", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // The switch only reports the driver's intent. Its checked value stays bound
                    // to driverOnline, so it flips on screen only after the state changes.
                    Switch(
                        checked = state.driverOnline,
                        onCheckedChange = { if (it) onGoOnline() else onGoOffline() },
                        enabled = !state.loading,
                    )
                }
                if (state.pending.isEmpty()) Text("Заявок пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // One id for all cards: opening one closes the other.
                val expandedId = remember { mutableStateOf<Long?>(null) }
                val accents = LocalVizmiAccents.current
                // Tapping a card stores its id as the expanded one, and the same holder is handed
                // to the card content along with the route and accept callbacks.
                state.pending.forEach { p ->
                    OutlinedCard(Modifier.fillMaxWidth().clickable { expandedId.value = p.id }) {
                        // invoke(this) runs the card content object inside the card's column
                        // scope.
                        PendingOrderCardContent(
                            open = expandedId.value == p.id,
                            order = p,
                            state = state,
                            onDrawRoute = onOrderClick,
                            busy = state.activeOrder?.isDriverTrip() == true,
                            onAccept = onAccept,
                            accents = accents,
                            expandedId = expandedId,
                        ).invoke(this)
                    }
                }
            }
        }
    }
    // Each dialog is drawn after VizmiHome, whichever sheet branch is active, and shows while its
    // flag in the state is true. The screen itself never clears these flags.
    if (state.showFinishConfirm) ConfirmDialog("Завершить поездку?", "Завершить", onConfirmFinish, onDismissFinish)
    if (state.showReleaseConfirm) ConfirmDialog("Отказаться от заказа? Он вернётся в поиск.", "Отказаться", onConfirmRelease, onDismissRelease)
    if (state.showNoShowConfirm) ConfirmDialog("Пассажир не пришёл? Заказ закроется.", "Закрыть заказ", onConfirmNoShow, onDismissNoShow)
}

/**
 * Maps the statuses of a running trip to Russian titles, and any other status falls back to its
 * enum name.
 */
private fun driverStatus(status: OrderStatus): String = when (status) {
    OrderStatus.ACCEPTED -> "Едете к пассажиру"
    OrderStatus.ARRIVED -> "Вы на месте"
    OrderStatus.IN_TRIP -> "В пути"
    else -> status.name
}
