/*
 * Shows one pending ride order as content for a Column. The `open` flag picks the layout. When
 * open, it shows the full card: fare, passenger, addresses, extra info, a route button and an
 * accept button. When not open, it shows a compact mini card. The close button writes null into
 * the shared `expandedId` state to collapse the card. The buttons pass the order, or its id, to
 * callbacks supplied by the caller.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.ui.VizmiUiState
import ru.garreria.vizmi.ui.photos.FaceThumb
import ru.garreria.vizmi.ui.theme.VizmiAccents

/**
 * Implements the composable `(ColumnScope) -> Unit` function type, so an instance can be passed
 * wherever Column content is expected. Every input is fixed at construction, except the value held
 * in `expandedId`.
 */
internal class PendingOrderCardContent(
    private val open: Boolean,
    private val order: RideOrder,
    private val state: VizmiUiState,
    private val onDrawRoute: (RideOrder) -> Unit,
    private val busy: Boolean,
    private val onAccept: (Long) -> Unit,
    private val accents: VizmiAccents,
    private val expandedId: MutableState<Long?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        // The caller decides `open`; this class only branches on it.
        if (open) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // `weight(1f)` gives the fare all leftover row width, which keeps the close
                    // button at the end.
                    FareWithEstimate(order, Modifier.weight(1f))
                    // A tap here only clears `expandedId`. Nothing in this class sets it to an
                    // order id.
                    Surface(
                        Modifier.clickable { expandedId.value = null },
                        shape = RoundedCornerShape(50),
                        color = accents.saleContainer,
                        contentColor = accents.onSale
                    ) { Icon(Icons.Default.Close, "Свернуть", Modifier.padding(8.dp)) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FaceThumb(order.passengerAvatarUrl)
                    Spacer(Modifier.width(10.dp))
                    PassengerTitle(order, Modifier.weight(1f))
                }
                OrderAddresses(order)
                OrderWantLine(order, state.session)
                ExtraInfoLine(order)
                // Always enabled, and hands the whole order, not just its id, to `onDrawRoute`.
                Button(
                    onClick = { onDrawRoute(order) },
                    Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary, contentColor = MaterialTheme.colorScheme.onSecondary)
                ) {
                    Icon(Icons.Default.Layers, null)
                    Text("Маршрут в навигаторе — в следующем релизе")
                }
                // Enabled only when the driver is online and not busy. For example, online but
                // busy gives a disabled button reading "Сначала заверши текущую".
                Button(
                    onClick = { onAccept(order.id) },
                    Modifier.fillMaxWidth(),
                    enabled = state.driverOnline && !busy
                ) {
                    // The label depends only on `busy`. An offline driver who is not busy sees
                    // "Принять" on a disabled button.
                    Text(
                        when {
                            busy -> "Сначала заверши текущую"
                            else -> "Принять"
                        }
                    )
                }
            }
        } else {
            // No click handler is attached to the mini card here.
            PendingMiniCard(order)
        }
    }

}
