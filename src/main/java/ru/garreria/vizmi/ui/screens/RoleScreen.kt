/*
 * Lets a signed-in user choose whether to act as passenger or driver for this session, allowing
 * only the roles that the session's flags permit. Both buttons also stay disabled while a request
 * is running.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ru.garreria.vizmi.ui.VizmiUiState

/** Выбор роли на эту сессию. */
@Composable
fun RoleScreen(
    state: VizmiUiState,
    onPassenger: () -> Unit,
    onDriver: () -> Unit,
    onLogout: () -> Unit,
) {
    val s = state.session
    // Если учётка не знает своих ролей, доступны обе.
    val noneKnown = !s.canPassenger && !s.canDriver
    PageColumn("Кем вы сейчас?") {
        Text(
            if (s.name.isNotBlank()) "Здравствуйте, ${s.name}!" else "Здравствуйте!",
            style = MaterialTheme.typography.bodyLarge,
        )
        // A role is enabled when the account has it, or when it has neither.
        WideButton("Пассажир", onPassenger, enabled = (s.canPassenger || noneKnown) && !state.loading)
        WideButton("Водитель", onDriver, enabled = (s.canDriver || noneKnown) && !state.loading)
        TextButton(onClick = onLogout) { Text("Выйти") }
    }
}
