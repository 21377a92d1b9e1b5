/*
 * Second sign-in step: shows the address held in VizmiUiState, a numeric code field and a confirm
 * button. Unlike the support form, the code lives in shared state, so each keystroke goes out
 * through onCodeChange and comes back as state.codeInput.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import ru.garreria.vizmi.ui.VizmiUiState

/** Второй шаг входа: код из письма. */
@Composable
fun VerifyScreen(
    state: VizmiUiState,
    onCodeChange: (String) -> Unit,
    onVerify: () -> Unit,
) {
    PageColumn("Подтверждение почты") {
        Text(
            "Мы отправили 4-значный код на ${state.emailInput}. Введите его ниже.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        PageField(state.codeInput, onCodeChange, "Код из письма", KeyboardType.Number)
        WideButton("Подтвердить", onVerify, enabled = !state.loading)
    }
}
