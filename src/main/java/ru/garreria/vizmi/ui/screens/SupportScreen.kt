/*
 * Support request form: a multi-line field keeps the draft, and a wide button hands the current
 * text to onSend. The button stays disabled while the shared UI state reports loading, so it
 * cannot be pressed again until that flag drops.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ru.garreria.vizmi.ui.VizmiUiState

/** Обращение в поддержку. */
@Composable
fun SupportScreen(
    state: VizmiUiState,
    onBack: () -> Unit,
    onSend: (String, () -> Unit) -> Unit,
) {
    // The draft lives only in this composition: remember keeps it across recomposition but not
    // across a configuration change.
    var text by remember { mutableStateOf("") }
    PageColumn("Поддержка", onBack) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Опишите вопрос") },
            minLines = 4,
            modifier = Modifier.fillMaxWidth(),
        )
        // Поле очищается только после успешной отправки (второй аргумент onSend).
        WideButton("Отправить", onClick = { onSend(text) { text = "" } }, enabled = !state.loading)
    }
}
