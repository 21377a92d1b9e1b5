/*
 * Renders an editable form for one driver plan and writes each keystroke back into a shared list
 * of drafts. Each field reads from the plan passed in. On a change it copies the drafts list, puts
 * a copy of the plan with one property changed at idx, and assigns the new list to the state. The
 * caller must keep idx equal to the plan's position in drafts, or the edit lands on the wrong
 * entry or throws.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garreria.vizmi.data.model.DriverPlan

// Editable card body for one driver plan; every edit replaces the plan at idx in the drafts list.
@Composable
internal fun ColumnScope.AdminPlanCardContent(
    plan: DriverPlan,
    idx: Int,
    drafts: MutableState<List<DriverPlan>>,
) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The id is shown read-only, and each copy keeps it unchanged.
        Text(plan.id, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Assigning a new list instance, rather than mutating the current one, is what makes the
        // MutableState register a change and recompose.
        OutlinedTextField(value = plan.name, onValueChange = { nv -> drafts.value = drafts.value.toMutableList().also { list -> list[idx] = plan.copy(name = nv) } }, label = { Text("Название") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = plan.term, onValueChange = { nv -> drafts.value = drafts.value.toMutableList().also { list -> list[idx] = plan.copy(term = nv) } }, label = { Text("Условия") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The three numeric fields split the row width equally through weight(1f). Hours take at
        // most 5 digits, so the largest is 99999.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Numeric fields keep only digits, cap the length and store 0 when empty
            OutlinedTextField(value = if (plan.hours == 0) "" else plan.hours.toString(), onValueChange = { nv -> drafts.value = drafts.value.toMutableList().also { list -> list[idx] = plan.copy(hours = nv.filter { it.isDigit() }.take(5).toIntOrNull() ?: 0) } }, label = { Text("Часов") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.weight(1f))
            // Typing "12a3" stores 123. Clearing the field yields an empty string, which stores 0,
            // and 0 is then displayed blank. Six digits cap the value at 999999, well within Int.
            OutlinedTextField(value = if (plan.price == 0) "" else plan.price.toString(), onValueChange = { nv -> drafts.value = drafts.value.toMutableList().also { list -> list[idx] = plan.copy(price = nv.filter { it.isDigit() }.take(6).toIntOrNull() ?: 0) } }, label = { Text("Цена") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.weight(1f))
            // The old price follows the same rules, so a stored 0 appears as an empty field.
            OutlinedTextField(value = if (plan.oldPrice == 0) "" else plan.oldPrice.toString(), onValueChange = { nv -> drafts.value = drafts.value.toMutableList().also { list -> list[idx] = plan.copy(oldPrice = nv.filter { it.isDigit() }.take(6).toIntOrNull() ?: 0) } }, label = { Text("Крест") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.weight(1f))
        }
    }
}
