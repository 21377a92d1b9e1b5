/*
 * Profile page for the signed-in user. The photo and the name, phone and email fields are kept in
 * VizmiUiState and only forwarded through callbacks, and "Сохранить" sends them together. The
 * password change and account deletion forms keep their passwords in local remembered state
 * instead, so they never reach the shared state until a button sends them. Deletion needs two taps
 * and a non-blank password.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import ru.garreria.vizmi.ui.VizmiUiState
import ru.garreria.vizmi.ui.photos.PhotoPickRow

/** Профиль: фото, контакты, смена пароля и удаление учётки. */
@Composable
fun ProfileScreen(
    state: VizmiUiState,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    onPhoto: (ByteArray) -> Unit,
    onChangePassword: (String, String) -> Unit,
    onDeleteAccount: (String) -> Unit,
) {
    // Local to this screen, so these values are lost when the page leaves composition.
    var oldPass by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    var deletePass by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    PageColumn("Профиль", onBack) {
        // The picked image reaches onPhoto as JPEG bytes; car = false marks it as the profile
        // photo rather than a car photo.
        PhotoPickRow(
            title = "Фото профиля",
            hint = "Его видит вторая сторона заказа",
            url = state.session.avatarUrl,
            car = false,
            enabled = !state.loading,
            onJpeg = onPhoto,
        )
        // These three fields read and write VizmiUiState, so their values outlive this page.
        PageField(state.nameInput, onNameChange, "Имя")
        PageField(state.phoneInput, onPhoneChange, "Телефон", KeyboardType.Phone)
        PageField(state.emailInput, onEmailChange, "Почта", KeyboardType.Email)
        // Sends whatever the three fields hold; no checks are made here.
        WideButton("Сохранить", onSave, enabled = !state.loading)

        Text("Смена пароля", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // hidden = true masks the typed password.
        PageField(oldPass, { oldPass = it }, "Текущий пароль", KeyboardType.Password, hidden = true)
        PageField(newPass, { newPass = it }, "Новый пароль", KeyboardType.Password, hidden = true)
        // Enabled only when both fields have non-blank text and no request is running.
        WideButton(
            "Сменить пароль",
            onClick = {
                onChangePassword(oldPass, newPass)
                // Пароли не держим на экране после отправки.
                oldPass = ""
                newPass = ""
            },
            enabled = !state.loading && oldPass.isNotBlank() && newPass.isNotBlank(),
        )

        Text("Удаление учётки", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // This password is sent along with the deletion and is checked only for being non-blank.
        PageField(deletePass, { deletePass = it }, "Пароль для удаления", KeyboardType.Password, hidden = true)
        // Удаление в два нажатия: первое лишь показывает вопрос «Нет / Да, удалить».
        if (confirmDelete) {
            Text("Удалить учётку навсегда?", color = MaterialTheme.colorScheme.error)
            Row {
                // "Нет" only hides the question, so the typed password stays.
                TextButton(onClick = { confirmDelete = false }) { Text("Нет") }
                // The question is hidden before onDeleteAccount runs, so another deletion needs
                // the two taps again.
                TextButton(
                    onClick = { confirmDelete = false; onDeleteAccount(deletePass) },
                    enabled = !state.loading && deletePass.isNotBlank(),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Text("Да, удалить")
                }
            }
        } else {
            // The first tap only shows the question; nothing is sent yet.
            TextButton(
                onClick = { confirmDelete = true },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                Text("Удалить учётку")
            }
        }
    }
}
