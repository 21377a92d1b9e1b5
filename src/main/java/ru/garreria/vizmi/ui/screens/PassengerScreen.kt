/*
 * Renders the passenger's home sheet inside VizmiHome and picks one of three states from
 * VizmiUiState: a rating sheet when rateOrder is set, the live order with driver, messages and
 * call/cancel buttons, or the order form with two address pickers, car wishes and a price. Every
 * input leaves through a callback, so the state holder owns all values and this screen only reads
 * them. The map's start and finish pins come from the active order when there is one, and
 * otherwise from the picker selection. The selected-driver card and the cancel dialog are drawn
 * regardless of which branch is shown.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.CarCatalog
import ru.garreria.vizmi.data.model.DriverPin
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.TripRating
import ru.garreria.vizmi.ui.VizmiUiState
import ru.garreria.vizmi.ui.photos.CarThumb
import ru.garreria.vizmi.ui.photos.FaceThumb

/** Главный экран пассажира: откуда/куда, пожелания и цена, затем заказ и его ход, затем оценка. */
@Composable
fun PassengerScreen(
    state: VizmiUiState,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    onPickFrom: (Long) -> Unit,
    onPickTo: (Long) -> Unit,
    onClearFrom: () -> Unit,
    onClearTo: () -> Unit,
    onUseMyLocation: () -> Unit,
    onCommentChange: (String) -> Unit,
    onWantBody: (String) -> Unit,
    onTariffSelect: (String) -> Unit,
    onWantSeats: (Int) -> Unit,
    onWantChild: (Int) -> Unit,
    onWantFare: (String) -> Unit,
    onOrder: () -> Unit,
    onCancel: () -> Unit,
    onConfirmCancel: () -> Unit,
    onDismissCancel: () -> Unit,
    onSendMessage: (String) -> Unit,
    onCall: () -> Unit,
    onDismissIncomingCall: () -> Unit,
    onSelectDriver: (DriverPin) -> Unit,
    onDismissDriver: () -> Unit,
    onRate: (TripRating) -> Unit,
    onSkipReview: () -> Unit,
    onSwitchRole: (() -> Unit)?,
    onSettings: () -> Unit,
    onProfile: () -> Unit,
    onCenter: () -> Unit,
    onHistory: () -> Unit,
    onSupport: () -> Unit,
    onLegal: () -> Unit,
    onLogout: () -> Unit,
    onSubscribe: () -> Unit,
    onIntro: () -> Unit,
) {
    // Read once and used for both the map pins and the sheet branch, so the two always agree on
    // whether an order is active.
    val order = state.activeOrder
    // start and finish prefer the active order's coordinates; with no order they fall back to
    // pinOf over the replay point, the selected place id and the place list. onCarProfile is null
    // because a passenger has no car profile.
    VizmiHome(
        state = state,
        roleLabel = "Пассажир",
        start = order?.from?.let { it.lat to it.lng } ?: pinOf(state.replayFrom, state.selectedFromId, state.places),
        finish = order?.to?.let { it.lat to it.lng } ?: pinOf(state.replayTo, state.selectedToId, state.places),
        onCenter = onCenter,
        onDriverClick = onSelectDriver,
        onSwitchRole = onSwitchRole,
        onCarProfile = null,
        onLogout = onLogout,
        onProfile = onProfile,
        onHistory = onHistory,
        onSubscribe = onSubscribe,
        onIntro = onIntro,
        onLegal = onLegal,
        onSupport = onSupport,
        onSettings = onSettings,
    ) {
        val rate = state.rateOrder
        // The order of the branches matters: a pending rating hides both the active order and the
        // form, even if activeOrder is also set.
        when {
            rate != null -> RatingSheet(rate, state.loading, onRate, onSkipReview)
            order != null -> {
                // passengerStatus maps every OrderStatus to its own headline, so this line follows
                // the order's progress.
                Text(passengerStatus(order.status), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                val fare = order.offeredFare()
                // The price part is added only for a positive fare; for example, id 42 with fare
                // 350 gives "Заявка №42 · 350 ₽", and fare 0 gives just "Заявка №42".
                Text("Заявка №${order.id}" + if (fare > 0) " · $fare ₽" else "")
                OrderAddresses(order)
                // The driver row stays hidden until the order carries a non-blank driver name,
                // which is the case while the order is still being matched.
                if (!order.driverName.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FaceThumb(order.driverAvatarUrl)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            val avg = order.driverRatingAvg
                            // Locale.US forces a dot separator, so an average of 4.86 shows as "★
                            // 4.9" on any device; a null average leaves only the name.
                            Text(order.driverName + if (avg != null) " · ★ ${"%.1f".format(Locale.US, avg)}" else "", fontWeight = FontWeight.Bold)
                            // A null plate becomes empty, and blank parts are filtered out before
                            // joining, so a missing plate never leaves a dangling " · ".
                            Text(listOf(order.driverPlate.orEmpty(), order.driverCarDesc).filter { it.isNotBlank() }.joinToString(" · "))
                        }
                        CarThumb(order.driverCarPhotoUrl)
                    }
                }
                // Shown for call requests that come from the "driver" side, and dismissed through
                // onDismissIncomingCall.
                IncomingCallBanner(state, "driver", "Водитель просит перезвонить", onDismissIncomingCall)
                // passengerView = true tells the shared thread which side the messages are written
                // from; sending is disabled while a request is running.
                TripNoteThread(order, passengerView = true, enabled = !state.loading, onSend = onSendMessage)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onCall, enabled = !state.loading) { Text("Попросить звонок") }
                    // OrderStatus is an enum, so < compares by declaration order, and cancelling
                    // is offered only for statuses declared before IN_TRIP.
                    if (order.status < OrderStatus.IN_TRIP) {
                        TextButton(onClick = onCancel, enabled = !state.loading) { Text("Отменить заказ") }
                    }
                }
            }
            else -> {
                // A new epoch remounts both pickers, which drops their own half-typed street.
                key(state.pickerEpoch) {
                    // Only the "Откуда" picker gets onUseMyLocation; "Куда" passes null, which
                    // hides its "Я здесь" button.
                    PlacePicker("Откуда", "Город, улица, дом", state.fromAddress, state.places, onFromChange, onPickFrom, onClearFrom, onUseMyLocation)
                    PlacePicker("Куда", "Город, улица, дом", state.toAddress, state.places, onToChange, onPickTo, onClearTo, null)
                }
                // The route ETA line appears only when the state has computed one.
                state.routeEtaText?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                ChoiceRow("Кузов", CarCatalog.bodyChoices, state.wantBody, onWantBody)
                ChoiceRow("Класс", CarCatalog.classChoices, state.wantClass, onTariffSelect)
                // Seat and child choices are kept as strings for ChipRow, so their keys in
                // CarCatalog must be integer strings for toInt to parse them back.
                ChoiceRow("Мест", CarCatalog.seatChoices, state.wantSeats.toString()) { onWantSeats(it.toInt()) }
                ChoiceRow("Детские кресла", CarCatalog.childChoices, state.wantChild.toString()) { onWantChild(it.toInt()) }
                // A fare of 0 or less shows an empty field rather than "0"; the raw typed text
                // goes to onWantFare, which does any parsing.
                OutlinedTextField(
                    value = if (state.wantFare > 0) state.wantFare.toString() else "",
                    onValueChange = onWantFare,
                    label = { Text("Цена, ₽") },
                    supportingText = if (state.fareHintRub > 0) ({ Text("По тарифу ≈ ${state.fareHintRub} ₽") }) else null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = state.wishInput,
                    onValueChange = onCommentChange,
                    label = { Text("Пожелание водителю") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Disabled while a request is running, so a second tap cannot send a duplicate
                // order.
                WideButton("Заказать", onOrder, enabled = !state.loading)
            }
        }
        // Placed after the when, so a car tapped on the map gets its card under whichever sheet is
        // showing.
        state.selectedDriver?.let { DriverCard(it, onDismissDriver) }
    }
    // Drawn outside VizmiHome, so the dialog overlays the whole screen while showCancelConfirm is
    // true.
    if (state.showCancelConfirm) {
        ConfirmDialog("Отменить заказ?", "Да, отменить", onConfirmCancel, onDismissCancel)
    }
}

/**
 * The when is exhaustive without else, so adding an OrderStatus value will not compile until it
 * has a text here.
 */
private fun passengerStatus(status: OrderStatus): String = when (status) {
    OrderStatus.PENDING -> "Ищем машину…"
    OrderStatus.ACCEPTED -> "Водитель едет к вам"
    OrderStatus.ARRIVED -> "Машина прибыла"
    OrderStatus.IN_TRIP -> "В пути"
    OrderStatus.COMPLETED -> "Поездка завершена"
    OrderStatus.CANCELLED -> "Заказ отменён"
}

/**
 * Each pair is a value and its label, as in SettingsScreen's chip rows; selected is matched
 * against the values and onPick receives the tapped value.
 */
@Composable
private fun ChoiceRow(title: String, choices: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    Text(title, style = MaterialTheme.typography.labelLarge)
    ChipRow(choices, selected, onPick)
}

/** Оценка поездки: общая и шесть частных, комментарий; частные без оценки берут общую. */
@Composable
private fun RatingSheet(order: RideOrder, loading: Boolean, onRate: (TripRating) -> Unit, onSkip: () -> Unit) {
    // The label order fixes each index: 0 is the overall score and 1 to 6 are the partial ones, in
    // the same order as TripRating's arguments.
    val labels = listOf("Общая оценка", "Комфорт", "Безопасность", "Состояние машины", "Чистота", "Вежливость", "Общение")
    // Keyed by order.id, so the scores and comment reset to zero and empty when a different order
    // comes up for rating; scores stay 0 until a star is tapped.
    val scores = remember(order.id) { mutableStateListOf(0, 0, 0, 0, 0, 0, 0) }
    var comment by remember(order.id) { mutableStateOf("") }
    Text("Как прошла поездка?", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Text("${AddressFormat.cityFirst(order.from.address)} → ${AddressFormat.cityFirst(order.to.address)}")
    // Each row writes back into its own index, which recomposes only through the snapshot list.
    labels.forEachIndexed { i, label -> StarsRow(label, scores[i]) { scores[i] = it } }
    OutlinedTextField(value = comment, onValueChange = { comment = it }, label = { Text("Комментарий") }, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // All seven scores are passed by position as they stand, including any still at 0, and the
        // comment is trimmed of surrounding spaces.
        Button(
            onClick = { onRate(TripRating(scores[0], scores[1], scores[2], scores[3], scores[4], scores[5], scores[6], comment.trim())) },
            enabled = !loading,
        ) { Text("Оценить") }
        TextButton(onClick = onSkip, enabled = !loading) { Text("Пропустить") }
    }
}

/** Карточка машины, выбранной на карте. */
@Composable
private fun DriverCard(pin: DriverPin, onDismiss: () -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FaceThumb(pin.avatarUrl)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(pin.name, fontWeight = FontWeight.Bold)
                    // The rating line is shown only when the pin has an average; the count comes
                    // from ratingCount, for example "★ 4.9 · оценок 12".
                    pin.ratingAvg?.let { Text("★ ${"%.1f".format(Locale.US, it)} · оценок ${pin.ratingCount}") }
                }
                CarThumb(pin.carPhotoUrl)
            }
            // Blank plate or description is dropped before joining, as in the active order's car
            // line.
            Text(listOf(pin.plate, pin.description).filter { it.isNotBlank() }.joinToString(" · "))
            // Body and class codes are turned into labels through CarCatalog; seats and child
            // seats are shown as the raw numbers.
            Text("${CarCatalog.bodyLabel(pin.body)} · ${CarCatalog.classLabel(pin.carClass)} · ${pin.seats} мест · кресел ${pin.childSeats}")
            // The arrival estimate is shown only when the pin carries etaMinutes.
            pin.etaMinutes?.let { Text("Подъедет за ≈ $it мин") }
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        }
    }
}
