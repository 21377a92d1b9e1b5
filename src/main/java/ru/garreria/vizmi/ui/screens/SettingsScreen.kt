/*
 * Settings page for map following, speed display, dark theme, palette and driver alert options.
 * Every value is read from VizmiUiState and changed only through its callback, except the admin
 * code, which stays in local state until "Открыть" sends it. The chip labels are built by
 * exhaustive when blocks over each enum's entries, so the chips follow the enum's declaration
 * order, and adding a constant does not compile until it has a label.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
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
import ru.garreria.vizmi.DriverAlerts
import ru.garreria.vizmi.data.model.AlertHow
import ru.garreria.vizmi.data.model.AlertWhen
import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.ui.VizmiUiState

/** Настройки карты, вида и оповещений; внизу — вход в админку по коду. */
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
    // onBack gives the page a way back to the previous screen.
    PageColumn("Настройки", onBack) {
        Text("Карта", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // Only ROTATE and STATIC are listed here, each paired with its label.
        ChipRow(
            listOf(
                MapFollowMode.ROTATE to "Поворачивать по ходу",
                MapFollowMode.STATIC to "Север вверху",
            ),
            state.mapFollow,
            onMapFollow,
        )
        // Нажатие по всей строке переключает значение.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = state.showSpeed, role = Role.Switch, onValueChange = onShowSpeed),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Показывать скорость", modifier = Modifier.weight(1f))
            // onCheckedChange = null hands clicks to the toggleable row, so the switch and its row
            // toggle once together.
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
            // Same row pattern as the speed switch: only the row handles the click.
            Switch(checked = state.darkTheme, onCheckedChange = null)
        }
        // The labels are built from ColorPalette.entries, so the palettes appear in declaration
        // order.
        val palettes = ColorPalette.entries.map { p ->
            p to when (p) {
                ColorPalette.TAXI -> "Такси"
                ColorPalette.GO -> "Го"
                ColorPalette.KIWI -> "Киви"
                ColorPalette.PINE -> "Хвоя"
                ColorPalette.GRAPHITE -> "Графит"
            }
        }
        ChipRow(palettes, state.palette, onPalette)

        Text("Оповещения", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // OFF, ALWAYS and ONLINE choose when alerts fire; the chip order follows the enum.
        val alertWhens = AlertWhen.entries.map { w ->
            w to when (w) {
                AlertWhen.OFF -> "Не оповещать"
                AlertWhen.ALWAYS -> "Всегда"
                AlertWhen.ONLINE -> "Только на линии"
            }
        }
        ChipRow(alertWhens, state.alertWhen, onAlertWhen)
        // Chooses between sound, banner or both for each alert.
        val alertHows = AlertHow.entries.map { h ->
            h to when (h) {
                AlertHow.SOUND_AND_PUSH -> "Звук и баннер"
                AlertHow.PUSH -> "Только баннер"
                AlertHow.SOUND -> "Только звук"
            }
        }
        ChipRow(alertHows, state.alertHow, onAlertHow)
        // Calls DriverAlerts.preview directly rather than going through a callback, so it works
        // without the state holder.
        TextButton(onClick = { DriverAlerts.preview() }) { Text("Прослушать") }

        // The code is masked like a password and kept only in this screen's local state.
        PageField(adminCode, { adminCode = it }, "Код администратора", hidden = true)
        // The code is sent exactly as typed, without trimming, and only when it is non-blank and
        // no request is running.
        TextButton(
            onClick = { onUnlockAdmin(adminCode) },
            enabled = adminCode.isNotBlank() && !state.loading,
        ) {
            Text("Открыть")
        }
    }
}
