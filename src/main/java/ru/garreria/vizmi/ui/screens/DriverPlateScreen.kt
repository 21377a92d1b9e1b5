/*
 * Asks a driver for a plate number and passes each keystroke and the confirm action out through
 * callbacks. The text itself lives in VizmiUiState.plateInput, the same field the car profile
 * editor uses.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garreria.vizmi.ui.VizmiUiState

/** Водитель без госномера в профиле вводит его до начала работы. */
@Composable
fun DriverPlateScreen(
    state: VizmiUiState,
    onPlateChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
) {
    PageColumn("Госномер машины", onBack) {
        Text(
            "Чтобы работать водителем, укажите госномер машины — по нему пассажир найдёт вас.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        PageField(state.plateInput, onPlateChange, "Госномер")
        // The button is blocked while a request is running.
        WideButton("Сохранить и продолжить", onConfirm, enabled = !state.loading)
    }
}
