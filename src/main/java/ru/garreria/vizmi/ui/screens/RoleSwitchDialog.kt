/*
 * Dialog that switches between passenger and driver. The current role is shown as text and its own
 * button is disabled, so a pick always changes the role; with the role NONE both choices are
 * enabled. The choice goes out through onPick, and the dialog does not close itself.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ru.garreria.vizmi.data.model.UserRole

/** Смена роли; кнопка текущей роли неактивна. */
@Composable
fun RoleSwitchDialog(
    role: UserRole,
    onPick: (UserRole) -> Unit,
    onDismiss: () -> Unit,
) {
    // The when is exhaustive, so a new UserRole value needs a text here before it compiles.
    val current = when (role) {
        UserRole.PASSENGER -> "Пассажир"
        UserRole.DRIVER -> "Водитель"
        UserRole.NONE -> "не выбрана"
    }
    // Passenger sits in the confirm slot, while Cancel and Driver share the dismiss slot in one
    // row, so all three buttons fit in the dialog's two slots.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Сменить роль") },
        text = { Text("Сейчас: $current") },
        confirmButton = {
            TextButton(
                onClick = { onPick(UserRole.PASSENGER) },
                enabled = role != UserRole.PASSENGER,
            ) {
                Text("Пассажир")
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onDismiss) { Text("Отмена") }
                TextButton(
                    onClick = { onPick(UserRole.DRIVER) },
                    enabled = role != UserRole.DRIVER,
                ) {
                    Text("Водитель")
                }
            }
        },
    )
}
