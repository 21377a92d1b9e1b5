/*
 * Renders the admin accounts section without keeping state of its own. The pending account, the
 * current sort and the list all come in as parameters, and every change goes back out through
 * callbacks. While a pending account is set, a confirmation line with Cancel and Delete buttons
 * appears above the sort chips. Below the chips, one line shows how many users are in the list.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.garreria.vizmi.data.model.AdminUser
import ru.garreria.vizmi.data.model.AdminUserSort

/**
 * Секция «Учётки»: подтверждение удаления учётки (вместе с заказами),
 * выбор сортировки и число учёток.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AdminUsersSection(
    users: List<AdminUser>,
    pendingKillUser: AdminUser?,
    onKillUser: (AdminUser?) -> Unit,
    onDeleteUser: (Long) -> Unit,
    adminUserSort: AdminUserSort,
    onAdminUserSortChange: (AdminUserSort) -> Unit,
) {
    Column {
        // Подтверждение удаления учётки: удаление с её заказами.
        if (pendingKillUser != null) {
            // The label falls back to nick when email is blank, so an email of only spaces shows
            // the nick instead.
            val who = if (pendingKillUser.email.isBlank()) pendingKillUser.nick else pendingKillUser.email
            Text(
                "Удалить учётку $who и её заказы?",
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
            Row {
                TextButton(onClick = { onKillUser(null) }) { Text("Отмена") }
                // onKillUser(null) runs before onDeleteUser gets the id, so the prompt closes
                // whether the user cancels or confirms. The id comes from the pendingKillUser
                // passed to this composition.
                TextButton(onClick = { onKillUser(null); onDeleteUser(pendingKillUser.id) }) {
                    Text("Удалить")
                }
            }
        }
        Text("Сортировка", modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        // FlowRow — чипы переносятся, не обрезаясь за правый край.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // There is one chip per enum entry, in declaration order, labelled with the raw
            // constant name. Only the chip equal to adminUserSort is shown as selected.
            AdminUserSort.entries.forEach { option ->
                FilterChip(
                    selected = adminUserSort == option,
                    onClick = { onAdminUserSortChange(option) },
                    label = { Text(option.name) },
                )
            }
        }
        // Число учёток.
        Text("${users.size} учёток", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
