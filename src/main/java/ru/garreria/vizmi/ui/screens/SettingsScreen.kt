package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.garreria.vizmi.DriverAlerts
import ru.garreria.vizmi.data.model.AlertHow
import ru.garreria.vizmi.data.model.AlertWhen
import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.ui.VizmiUiState

/** Настройки карты, вида и оповещений; внизу — вход в админку по коду. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    state: VizmiUiState,
    onBack: () -> Unit,
    onMapFollow: (MapFollowMode) -> Unit,
    onDarkTheme: (Boolean) -> Unit,
    onPalette: (ColorPalette) -> Unit,
    onShowSpeed: (Boolean) -> Unit,
    onAlertWhen: (AlertWhen) -> Unit,
    onAlertHow: (AlertHow) -> Unit,
    onUnlockAdmin: (String) -> Unit,
) {
    // Админка скрыта из меню: это поле — единственный вход в неё.
    var adminCode by remember { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            Text(
                "Настройки",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onBack) { Text("Назад") }
        }

        Text("Карта", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = state.mapFollow == MapFollowMode.ROTATE,
                onClick = { onMapFollow(MapFollowMode.ROTATE) },
                label = { Text("Поворачивать по ходу") },
            )
            FilterChip(
                selected = state.mapFollow == MapFollowMode.STATIC,
                onClick = { onMapFollow(MapFollowMode.STATIC) },
                label = { Text("Север вверху") },
            )
        }
        // Нажатие по всей строке переключает значение.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = state.showSpeed, role = Role.Switch, onValueChange = onShowSpeed),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Показывать скорость", modifier = Modifier.weight(1f))
            Switch(checked = state.showSpeed, onCheckedChange = null)
        }

        Text("Вид", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = state.darkTheme, role = Role.Switch, onValueChange = onDarkTheme),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Тёмная тема", modifier = Modifier.weight(1f))
            Switch(checked = state.darkTheme, onCheckedChange = null)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ColorPalette.entries.forEach { p ->
                val label = when (p) {
                    ColorPalette.TAXI -> "Такси"
                    ColorPalette.GO -> "Го"
                    ColorPalette.KIWI -> "Киви"
                    ColorPalette.PINE -> "Хвоя"
                    ColorPalette.GRAPHITE -> "Графит"
                }
                FilterChip(
                    selected = state.palette == p,
                    onClick = { onPalette(p) },
                    label = { Text(label) },
                )
            }
        }

        Text("Оповещения", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AlertWhen.entries.forEach { w ->
                val label = when (w) {
                    AlertWhen.OFF -> "Не оповещать"
                    AlertWhen.ALWAYS -> "Всегда"
                    AlertWhen.ONLINE -> "Только на линии"
                }
                FilterChip(
                    selected = state.alertWhen == w,
                    onClick = { onAlertWhen(w) },
                    label = { Text(label) },
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AlertHow.entries.forEach { h ->
                val label = when (h) {
                    AlertHow.SOUND_AND_PUSH -> "Звук и баннер"
                    AlertHow.PUSH -> "Только баннер"
                    AlertHow.SOUND -> "Только звук"
                }
                FilterChip(
                    selected = state.alertHow == h,
                    onClick = { onAlertHow(h) },
                    label = { Text(label) },
                )
            }
        }
        TextButton(onClick = { DriverAlerts.preview() }) { Text("Прослушать") }

        OutlinedTextField(
            value = adminCode,
            onValueChange = { adminCode = it },
            label = { Text("Код администратора") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(
            onClick = { onUnlockAdmin(adminCode) },
            enabled = adminCode.isNotBlank() && !state.loading,
        ) {
            Text("Открыть")
        }
    }
}
