/*
 * Sign-up form: two role checkboxes, contact fields, a password and, for drivers, a plate number.
 * Every value lives in VizmiUiState and each edit goes out through its own callback, so this
 * screen holds no state of its own. Both roles can be ticked at once, and the plate field is shown
 * only while the driver box is ticked.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.garreria.vizmi.ui.VizmiUiState

/** Регистрация: роли, контакты и, для водителя, госномер. */
@Composable
fun RegisterScreen(
    state: VizmiUiState,
    onWantPassenger: (Boolean) -> Unit,
    onWantDriver: (Boolean) -> Unit,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPlateChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onLogin: () -> Unit,
) {
    // No back action is passed, so the page offers the login link as its only way out.
    PageColumn("Регистрация") {
        // Нажатие по всей строке переключает галочку.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = state.wantPassenger, role = Role.Checkbox, onValueChange = onWantPassenger),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCheckedChange = null leaves the click to the toggleable row, so one tap toggles
            // once instead of being handled twice.
            Checkbox(checked = state.wantPassenger, onCheckedChange = null)
            Text("Я пассажир", modifier = Modifier.padding(start = 12.dp))
        }
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = state.wantDriver, role = Role.Checkbox, onValueChange = onWantDriver),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = state.wantDriver, onCheckedChange = null)
            Text("Я водитель", modifier = Modifier.padding(start = 12.dp))
        }
        PageField(state.nameInput, onNameChange, "Имя")
        PageField(state.phoneInput, onPhoneChange, "Телефон", KeyboardType.Phone)
        PageField(state.emailInput, onEmailChange, "Почта", KeyboardType.Email)
        // hidden = true masks the password while typing.
        PageField(state.passwordInput, onPasswordChange, "Пароль", KeyboardType.Password, hidden = true)
        // Госномер нужен только водителю.
        if (state.wantDriver) {
            // Hidden when the driver box is unticked; this screen does not clear plateInput
            // itself.
            PageField(state.plateInput, onPlateChange, "Госномер")
        }
        // Enabled whenever no request is running; the fields are not checked here before onSubmit.
        WideButton("Зарегистрироваться", onSubmit, enabled = !state.loading)
        TextButton(onClick = onLogin) { Text("Уже есть учётка — войти") }
    }
}
