/*
 * Lists the closed orders from state.history as cards in list order. Each card shows the date and
 * status, the route, the fare, the driver and the rating. The optional callbacks decide whether
 * per-order action buttons appear: a null callback hides its button, and when both are null the
 * whole button row is left out.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.ui.VizmiUiState

/** Закрытые заказы; действия «Повторить» и «Туда же» — только если их передали. */
@Composable
fun HistoryScreen(
    state: VizmiUiState,
    onBack: () -> Unit,
    onRideAgain: ((RideOrder) -> Unit)?,
    onTakeDest: ((RideOrder) -> Unit)?,
) {
    // Месяц — по-русски, в часовом поясе устройства.
    val fmt = SimpleDateFormat("d MMM, HH:mm", Locale("ru"))
    PageColumn("История", onBack) {
        if (state.history.isEmpty()) {
            Text("Поездок пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        state.history.forEach { order ->
            val status = when (order.status) {
                // Only completed and cancelled orders get Russian labels, and any other status
                // shows its raw enum name.
                OrderStatus.COMPLETED -> "Завершена"
                OrderStatus.CANCELLED -> "Отменена"
                else -> order.status.name
            }
            val fare = order.offeredFare()
            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // createdAt is passed to Date as epoch milliseconds, and the pattern prints
                    // the day, a short month name and 24-hour time.
                    Text(
                        "${fmt.format(Date(order.createdAt))} · $status",
                        fontWeight = FontWeight.Bold,
                    )
                    // Each end's address goes through AddressFormat.cityFirst before the arrow
                    // joins them.
                    Text(
                        AddressFormat.cityFirst(order.from.address) + " → " +
                            AddressFormat.cityFirst(order.to.address),
                    )
                    // A fare of zero or less produces no price line at all.
                    if (fare > 0) Text("$fare ₽")
                    val driver = order.driverName
                    // Both null and blank driver names skip the driver line.
                    if (!driver.isNullOrBlank()) {
                        Text(driver, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The rating line appears only when ratingOverall is set.
                    order.ratingOverall?.let { Text("Ваша оценка: $it") }
                    // The Row is composed only when at least one callback exists, so a card
                    // without actions gets no empty row.
                    if (onRideAgain != null || onTakeDest != null) {
                        Row {
                            if (onRideAgain != null) {
                                // Each button passes its own card's order to the callback.
                                TextButton(onClick = { onRideAgain(order) }) { Text("Повторить") }
                            }
                            if (onTakeDest != null) {
                                TextButton(onClick = { onTakeDest(order) }) { Text("Туда же") }
                            }
                        }
                    }
                }
            }
        }
    }
}
