/*
 * An address field with a dropdown for the order form. From the typed query it builds two lists:
 * catalog places whose name matches, and the distinct streets of catalog entries that name a house
 * as ", д.". Choosing a street writes "street, д. " back through onQuery and keeps the menu open,
 * so the user types the house number next; choosing a place reports its id through onSelect and
 * closes the menu. The open flag and the chosen street are local state handed to the helper
 * lambdas as MutableState, so the menu items and trailing buttons can reset them.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.Place

/** Улица из каталога, на которой есть дома: после выбора в поле дописывают номер дома. */
internal data class AddressSuggestion(val street: String)

/**
 * Поле адреса с выпадающим списком: улицы с домами (дописать номер) и места каталога,
 * подходящие к набранному тексту; пустое поле показывает весь каталог.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PlacePicker(
    title: String,
    hint: String,
    query: String,
    places: List<Place>,
    onQuery: (String) -> Unit,
    onSelect: (Long) -> Unit,
    onClear: (() -> Unit)?,
    onHere: (() -> Unit)?,
) {
    /**
     * Local and remembered, so both reset only when the picker leaves composition, such as the
     * pickerEpoch key change on the passenger screen.
     */
    val expanded = remember { mutableStateOf(false) }
    val street = remember { mutableStateOf("") }
    /**
     * Trimmed once, so leading or trailing spaces never stop a match.
     */
    val q = query.trim()
    /**
     * A blank query lists the whole catalog; otherwise a place matches when its name contains the
     * query, or its cityFirst form starts with it, both ignoring case.
     */
    val matching = places.filter { q.isBlank() || it.name.contains(q, true) || AddressFormat.cityFirst(it.name).startsWith(q, true) }
    // House entries are «…, д. N»; their street part is offered once the text points at it.
    val suggestions = places.map { it.name }.filter { it.contains(", д.") }
        .map { it.substringBefore(", д.").trim() }.distinct()
        .filter { q.isBlank() || it.contains(q, true) || q.startsWith(it, true) }
        .map { AddressSuggestion(it) }
    /**
     * True while a street picked from the menu still begins the text, which switches the
     * placeholder to "Номер дома"; typing something else turns it off without clearing street.
     */
    val pickingHouse = street.value.isNotBlank() && q.startsWith(street.value, true)
    /**
     * The menu opens only when expanded and there is something to list, so a query matching
     * nothing hides it even though expanded stays true.
     */
    val showMenu = expanded.value && (matching.isNotEmpty() || suggestions.isNotEmpty())
    /**
     * Tapping the field toggles expanded through onExpandedChange.
     */
    ExposedDropdownMenuBox(expanded = showMenu, onExpandedChange = { expanded.value = it }) {
        // PlacePickerDropdownContent returns a lambda, which is called right away with the box
        // scope so it can attach the field and menu to this ExposedDropdownMenuBox.
        PlacePickerDropdownContent(
            hideCity = null,
            query = query,
            onClear = onClear,
            onHere = onHere,
            onQuery = onQuery,
            showMenu = showMenu,
            street = street,
            expanded = expanded,
            title = title,
            pickingHouse = pickingHouse,
            hint = hint,
            suggestions = suggestions,
            places = matching,
            onSelect = onSelect,
        )(this)
    }
}

/**
 * Wraps the title as the field label slot.
 */
internal fun TitleLabel(title: String): @Composable () -> Unit = { Text(title) }

/**
 * While a house is being picked, the placeholder asks for the house number instead of the general
 * hint.
 */
internal fun PlaceholderLabel(pickingHouse: Boolean, hint: String): @Composable () -> Unit =
    { Text(if (pickingHouse) "Номер дома" else hint) }

/** Кнопки в конце поля: очистить набранное и «я здесь». */
internal fun ClearHereTrailing(
    onClear: (() -> Unit)?,
    query: String,
    onHere: (() -> Unit)?,
    street: MutableState<String>,
    expanded: MutableState<Boolean>,
): @Composable () -> Unit = {
    Row {
        // The clear button appears only when the caller allows clearing and there is text; it
        // drops the picked street and closes the menu before calling onClear.
        if (onClear != null && query.isNotBlank()) {
            IconButton(onClick = { street.value = ""; expanded.value = false; onClear() }) {
                Icon(Icons.Rounded.Clear, "Очистить")
            }
        }
        // The location button is shown only when the caller gives onHere; it closes the menu first
        // so stale suggestions don't stay open.
        if (onHere != null) {
            IconButton(onClick = { expanded.value = false; onHere() }) {
                Icon(Icons.Rounded.MyLocation, "Я здесь")
            }
        }
    }
}

/** Пункты меню: улицы — дописать дом, места — выбрать по id. */
internal fun SuggestionsMenuContent(
    suggestions: List<AddressSuggestion>,
    onQuery: (String) -> Unit,
    places: List<Place>,
    onSelect: (Long) -> Unit,
    street: MutableState<String>,
    expanded: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    suggestions.forEach { s ->
        DropdownMenuItem(
            text = { Text("${s.street}, д. …") },
            onClick = { street.value = s.street; onQuery("${s.street}, д. "); expanded.value = true },
        )
    }
    places.forEach { p ->
        DropdownMenuItem(
            text = { Text(AddressFormat.cityFirst(p.name)) },
            onClick = { street.value = ""; expanded.value = false; onSelect(p.id) },
        )
    }
}
