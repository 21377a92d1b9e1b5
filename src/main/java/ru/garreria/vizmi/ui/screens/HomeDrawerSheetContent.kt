/*
 * Builds the contents of the home screen's navigation drawer as an extension on ColumnScope, so it
 * must be called inside a column such as a drawer sheet. A header row holds a title and a close
 * button. Drawer items follow for logout, role switching, profile, history, car profile,
 * subscription, intro, legal and support. Every item's click passes the shared scope and
 * drawerState plus that item's own callback to homeScaffoldCloseAnd, while the close button calls
 * drawerState.close directly. Items whose callback is nullable are left out when it is null, and a
 * weighted spacer splits the list into a top group and a bottom group.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onSwitchRole and onCarProfile are nullable so callers can hide those items. carProfileLabel is
 * only read when building the car-profile label, so it has no effect when onCarProfile is null.
 */
@Composable
internal fun ColumnScope.HomeDrawerSheetContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    onLogout: () -> Unit,
    onSwitchRole: (() -> Unit)?,
    onProfile: () -> Unit,
    onHistory: () -> Unit,
    onCarProfile: (() -> Unit)?,
    onSubscribe: () -> Unit,
    onIntro: () -> Unit,
    onLegal: () -> Unit,
    onSupport: () -> Unit,
    carProfileLabel: String,
    subscribeActive: Boolean,
) {
    // The title's weight(1f) takes all the width the close button doesn't use, which pushes the
    // button to the right edge; the smaller end padding accounts for the button's own touch area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "\u041c\u0435\u043d\u044e",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // DrawerState.close is a suspend function, so the click launches it in scope. Keying
        // remember on scope and drawerState keeps the same lambda across recompositions until one
        // of them changes, so IconButton isn't handed a new onClick each time.
        IconButton(
            onClick = remember(scope, drawerState) {
                { scope.launch { drawerState.close() } }
            },
        ) {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u043c\u0435\u043d\u044e",
            )
        }
    }
    // Every item below passes selected = false, so only the unselected colors ever apply. All four
    // sets keep the surface container, so items differ only in text and icon color: navColors
    // follows the theme's onSurface, and the three sets after it use fixed ARGB colors for text
    // and icon alike.
    val navColors = NavigationDrawerItemDefaults.colors(
        unselectedContainerColor = MaterialTheme.colorScheme.surface,
        unselectedTextColor = MaterialTheme.colorScheme.onSurface,
        unselectedIconColor = MaterialTheme.colorScheme.onSurface,
    )
    val redColors = NavigationDrawerItemDefaults.colors(
        unselectedContainerColor = MaterialTheme.colorScheme.surface,
        unselectedTextColor = Color(0xFFE65100),
        unselectedIconColor = Color(0xFFE65100),
    )
    val blueColors = NavigationDrawerItemDefaults.colors(
        unselectedContainerColor = MaterialTheme.colorScheme.surface,
        unselectedTextColor = Color(0xFF0E5A8A),
        unselectedIconColor = Color(0xFF0E5A8A),
    )
    val darkRedColors = NavigationDrawerItemDefaults.colors(
        unselectedContainerColor = MaterialTheme.colorScheme.surface,
        unselectedTextColor = Color(0xFFC62828),
        unselectedIconColor = Color(0xFFC62828),
    )
    // The remember keys include the callback, so a caller passing a new onLogout lambda gets a
    // fresh click handler; with only scope and drawerState as keys, the remembered lambda would
    // keep calling the first onLogout it saw.
    NavigationDrawerItem(
        label = { Text("\u0412\u044b\u0439\u0442\u0438") },
        selected = false,
        onClick = remember(scope, drawerState, onLogout) {
            { scope.homeScaffoldCloseAnd(drawerState, onLogout) }
        },
        icon = { Icon(Icons.Rounded.Logout, null) },
        colors = redColors,
    )
    // A null onSwitchRole omits the item entirely rather than showing a disabled one, and the
    // smart cast inside the branch lets the non-null value be passed on.
    if (onSwitchRole != null) {
        NavigationDrawerItem(
            label = { Text("\u0412\u044b\u0431\u043e\u0440 \u0440\u043e\u043b\u0438") },
            selected = false,
            onClick = remember(scope, drawerState, onSwitchRole) {
                { scope.homeScaffoldCloseAnd(drawerState, onSwitchRole) }
            },
            icon = { Icon(Icons.Rounded.SwapHoriz, null) },
            colors = blueColors,
        )
    }
    NavigationDrawerItem(
        label = { Text("\u041b\u0438\u0447\u043d\u0430\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f") },
        selected = false,
        onClick = remember(scope, drawerState, onProfile) {
            { scope.homeScaffoldCloseAnd(drawerState, onProfile) }
        },
        icon = { Icon(Icons.Rounded.Person, null) },
        colors = navColors,
    )
    NavigationDrawerItem(
        label = { Text("\u0418\u0441\u0442\u043e\u0440\u0438\u044f") },
        selected = false,
        onClick = remember(scope, drawerState, onHistory) {
            { scope.homeScaffoldCloseAnd(drawerState, onHistory) }
        },
        icon = { Icon(Icons.Rounded.History, null) },
        colors = navColors,
    )
    // Follows the same null rule as role switching; the label comes from
    // HomeDrawerCarProfileLabel, given carProfileLabel.
    if (onCarProfile != null) {
        NavigationDrawerItem(
            label = { HomeDrawerCarProfileLabel(carProfileLabel) },
            selected = false,
            onClick = remember(scope, drawerState, onCarProfile) {
                { scope.homeScaffoldCloseAnd(drawerState, onCarProfile) }
            },
            icon = { Icon(Icons.Rounded.DirectionsCar, null) },
            colors = navColors,
        )
    }
    // The subscription item is always shown, and subscribeActive only reaches
    // HomeDrawerSubscribeLabel; it changes neither the click handling nor the colors.
    NavigationDrawerItem(
        label = { HomeDrawerSubscribeLabel(subscribeActive) },
        selected = false,
        onClick = remember(scope, drawerState, onSubscribe) {
            { scope.homeScaffoldCloseAnd(drawerState, onSubscribe) }
        },
        icon = { Icon(Icons.Rounded.WorkspacePremium, null) },
        colors = navColors,
    )
    // Inside ColumnScope, weight(1f) gives this spacer the column's leftover height, so the intro,
    // legal and support items sit at the bottom when the column is taller than its items; if the
    // items already fill it, the spacer gets no height.
    Spacer(Modifier.weight(1f))
    NavigationDrawerItem(
        label = { Text("\u041e \u0442\u043e\u043c, \u043a\u0430\u043a \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442") },
        selected = false,
        onClick = remember(scope, drawerState, onIntro) {
            { scope.homeScaffoldCloseAnd(drawerState, onIntro) }
        },
        icon = { Icon(Icons.Rounded.Info, null) },
        colors = navColors,
    )
    // The legal item is the only one using darkRedColors.
    NavigationDrawerItem(
        label = { Text("\u041f\u0440\u0430\u0432\u043e\u0432\u044b\u0435 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u044b") },
        selected = false,
        onClick = remember(scope, drawerState, onLegal) {
            { scope.homeScaffoldCloseAnd(drawerState, onLegal) }
        },
        icon = { Icon(Icons.Rounded.Description, null) },
        colors = darkRedColors,
    )
    NavigationDrawerItem(
        label = { Text("\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430") },
        selected = false,
        onClick = remember(scope, drawerState, onSupport) {
            { scope.homeScaffoldCloseAnd(drawerState, onSupport) }
        },
        icon = { Icon(Icons.AutoMirrored.Rounded.HelpOutline, null) },
        colors = navColors,
    )
    // A fixed gap after the last item keeps the support entry off the sheet's bottom edge.
    Spacer(Modifier.height(12.dp))
}
