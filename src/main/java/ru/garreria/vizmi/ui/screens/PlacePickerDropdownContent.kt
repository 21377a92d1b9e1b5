/*
 * Renders the editable address field and its dropdown of suggestions and saved places inside an
 * ExposedDropdownMenuBox. The caller builds an instance with the current query, callbacks and the
 * shared street and expanded states, then invokes it with the box scope. The field shows a
 * reformatted version of the query, and each edit is turned back into city-first form before it
 * reaches onQuery. The menu's items come from SuggestionsMenuContent, which shares the same street
 * and expanded states.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.Place

// Содержимое ExposedDropdownMenuBox в выборе места: поле ввода адреса
// и выпадающее меню с подсказками и сохранёнными местами.
internal class PlacePickerDropdownContent(
    val hideCity: String?,
    val query: String,
    val onClear: (() -> Unit)?,
    val onHere: (() -> Unit)?,
    val onQuery: (String) -> Unit,
    val showMenu: Boolean,
    val street: MutableState<String>,
    val expanded: MutableState<Boolean>,
    val title: String,
    val pickingHouse: Boolean,
    val hint: String,
    val suggestions: List<AddressSuggestion>,
    val places: List<Place>,
    val onSelect: (Long) -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        scope: ExposedDropdownMenuBoxScope
    ) {
        // With a hidden city and a non-blank query, the city is stripped so the user sees only the
        // rest of the address. Otherwise the query is reordered city-first, and the raw query is
        // kept if that comes out blank.
        val shownQuery = if (hideCity != null && query.isNotBlank()) {
            AddressFormat.stripCity(query, hideCity)
        } else {
            AddressFormat.cityFirst(query).ifBlank { query }
        }
        val dropdownTextStyle = MaterialTheme.typography.bodyMedium // Material3
        // Clear is offered only while there is text. The trailing slot is null when neither clear
        // nor here applies.
        val clear = onClear?.takeIf { query.isNotBlank() }
        val dropdownTrailing = if (clear != null || onHere != null) {
            ClearHereTrailing(
                onClear = onClear,
                query = query,
                onHere = onHere,
                street = street,
                expanded = expanded
            )
        } else {
            null
        }
        // Введённый текст дополняется скрытым городом, если город в нём не указан
        val shownQueryChange = remember(hideCity, onQuery) {
            { editedRaw: String ->
                val edited = if (editedRaw.isBlank()) {
                    ""
                } else if (hideCity != null) {
                    // A city the user typed is kept and only reordered. Without one, the hidden
                    // city is prefixed, so "street 5" becomes cityFirst("hideCity, street 5").
                    if (AddressFormat.cityOf(editedRaw) != null) {
                        AddressFormat.cityFirst(editedRaw)
                    } else {
                        AddressFormat.cityFirst("$hideCity, $editedRaw")
                    }
                } else {
                    editedRaw
                }
                // Every edit reopens the menu. The lambda is rebuilt only when hideCity or onQuery
                // changes.
                onQuery(edited)
                expanded.value = true
            }
        }
        OutlinedTextField(
            value = shownQuery,
            onValueChange = shownQueryChange,
            label = TitleLabel(title),
            placeholder = PlaceholderLabel(pickingHouse, hint),
            singleLine = true,
            textStyle = dropdownTextStyle,
            trailingIcon = dropdownTrailing,
            modifier = with(scope) {
                // PrimaryEditable anchors the menu to this field while keeping it focusable for
                // typing.
                Modifier.menuAnchor(MenuAnchorType.PrimaryEditable)
            }.fillMaxWidth(),
        )

        // Dismissing only clears expanded. Whether the menu is shown is decided by showMenu from
        // the caller.
        val dismiss = remember {
            { expanded.value = false }
        }
        // The height cap makes long lists scroll instead of filling the screen.
        scope.ExposedDropdownMenu(
            expanded = showMenu,
            onDismissRequest = dismiss,
            modifier = Modifier.heightIn(max = 280.dp),
            content = SuggestionsMenuContent(suggestions, onQuery, places, onSelect, street, expanded),
        )
    }
}
