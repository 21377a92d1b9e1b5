/*
 * Collects the email and password into VizmiUiState through change callbacks and sends the login
 * and registration actions outward; the screen keeps no input of its own.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import ru.garreria.vizmi.ui.VizmiUiState

/** Вход по почте и паролю. */
@Composable
fun LoginScreen(
    state: VizmiUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
) {
    PageColumn("Вход") {
        PageField(state.emailInput, onEmailChange, "Почта", KeyboardType.Email)
        // hidden = true masks the typed characters, and KeyboardType.Password asks for a password
        // keyboard.
        PageField(state.passwordInput, onPasswordChange, "Пароль", KeyboardType.Password, hidden = true)
        WideButton("Войти", onLogin, enabled = !state.loading)
        TextButton(onClick = onRegister) { Text("Регистрация") }
    }
}
