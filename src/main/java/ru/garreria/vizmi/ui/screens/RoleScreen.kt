package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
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
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Кем вы сейчас?",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            if (s.name.isNotBlank()) "Здравствуйте, ${s.name}!" else "Здравствуйте!",
            style = MaterialTheme.typography.bodyLarge,
        )
        Button(
            onClick = onPassenger,
            enabled = (s.canPassenger || noneKnown) && !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Пассажир")
        }
        Button(
            onClick = onDriver,
            enabled = (s.canDriver || noneKnown) && !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Водитель")
        }
        TextButton(onClick = onLogout) { Text("Выйти") }
    }
}
