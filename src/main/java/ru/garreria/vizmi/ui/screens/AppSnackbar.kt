/*
 * Shows the shared message from the UI state as a snackbar and clears it through onDismiss, either
 * when the button is pressed or when a timer runs out.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.garreria.vizmi.ui.VizmiUiState

/**
 * Общее сообщение поверх любого экрана; пока message == null, ничего не рисует.
 * Уходит по «OK» или само через 4 с, чтобы не закрывать кнопки под собой.
 */
@Composable
fun AppSnackbar(state: VizmiUiState, onDismiss: () -> Unit) {
    val message = state.message
    if (message != null) {
        // The effect is keyed on the message, so a new message restarts the four-second timer
        // while recompositions with the same message do not. The timer is cancelled if the
        // snackbar leaves composition.
        LaunchedEffect(message) {
            delay(4_000)
            onDismiss()
        }
        Snackbar(
            modifier = Modifier.padding(12.dp),
            action = { TextButton(onClick = onDismiss) { Text("OK") } },
        ) {
            Text(message)
        }
    }
}
