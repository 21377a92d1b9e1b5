package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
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
            "Регистрация",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        // Нажатие по всей строке переключает галочку.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = state.wantPassenger, role = Role.Checkbox, onValueChange = onWantPassenger),
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
        OutlinedTextField(
            value = state.nameInput,
            onValueChange = onNameChange,
            label = { Text("Имя") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.phoneInput,
            onValueChange = onPhoneChange,
            label = { Text("Телефон") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.emailInput,
            onValueChange = onEmailChange,
            label = { Text("Почта") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.passwordInput,
            onValueChange = onPasswordChange,
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Госномер нужен только водителю.
        if (state.wantDriver) {
            OutlinedTextField(
                value = state.plateInput,
                onValueChange = onPlateChange,
                label = { Text("Госномер") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Button(
            onClick = onSubmit,
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Зарегистрироваться")
        }
        TextButton(onClick = onLogin) { Text("Уже есть учётка — войти") }
    }
}
