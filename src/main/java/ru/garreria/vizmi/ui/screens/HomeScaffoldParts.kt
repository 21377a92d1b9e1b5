/*
 * Supplies the building blocks of the home scaffold: a top bar, a height-limited scrolling bottom
 * sheet, a collapse arrow and small drawer labels. Opening and closing the drawer go through the
 * caller's CoroutineScope because DrawerState.open and close are suspend functions.
 * homeScaffoldCloseAnd runs its action without waiting for the close animation. All state,
 * including the drawer, the scroll and the subscription flags, comes from the caller, so these
 * parts hold none themselves.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Верхняя панель главного экрана: меню, заголовок с ролью, метки демо и подписки, настройки. */
@Composable
internal fun HomeScaffoldTopBarRegion(
    subtitle: String,
    scope: CoroutineScope,
    drawerState: DrawerState,
    demo: Boolean,
    showSubscribeChip: Boolean,
    subscribeActive: Boolean,
    onSubscribe: () -> Unit,
    onSettings: () -> Unit,
    titleLeading: @Composable () -> Unit,
    roleLabel: String,
    title: String,
    subscribeUntilLabel: String?,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // open() suspends for the length of the animation, so the click handler launches it in the
        // passed scope.
        IconButton(onClick = { scope.launch { drawerState.open() } }) {
            Icon(Icons.Rounded.Menu, "Меню")
        }
        // weight(1f) gives the title column the space left after the fixed icons and chip, which
        // pushes the settings button to the end.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                titleLeading()
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(roleLabel, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            }
            // The subtitle carries the live line: ETA of the route or the order status.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The demo mark sits outside the title column, between the title and the subscription
        // chip.
        if (demo) Text("ДЕМО", Modifier.padding(horizontal = 6.dp), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
        if (showSubscribeChip) {
            // The chip label follows two values. An active subscription with an until-label shows
            // that label, an active one without it shows "Подписка", and an inactive one shows
            // "Нет подписки".
            AssistChip(
                onClick = onSubscribe,
                label = { Text(if (subscribeActive) subscribeUntilLabel ?: "Подписка" else "Нет подписки") },
            )
        }
        IconButton(onClick = onSettings) { Icon(Icons.Rounded.Settings, "Настройки") }
    }
}

/** Нижний лист: содержимое прокручивается и не выше [maxSheet]. */
@Composable
internal fun HomeScaffoldSheetRegion(
    maxSheet: Dp,
    scroll: ScrollState,
    content: @Composable ColumnScope.() -> Unit,
) {
    // heightIn caps the sheet at maxSheet, and verticalScroll lets taller content scroll inside
    // that cap. The scroll state belongs to the caller, so the position lasts as long as the
    // caller keeps it. The padding comes after the scroll, so it scrolls along with the content.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = maxSheet)
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
internal fun HomeScaffoldCollapseIcon(isCollapsed: Boolean) {
    // The icon and its description flip together: when collapsed it shows an up arrow labelled
    // "Развернуть", and when expanded a down arrow labelled "Свернуть".
    Icon(
        if (isCollapsed) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
        if (isCollapsed) "Развернуть" else "Свернуть",
    )
}

/** Закрывает меню и сразу выполняет пункт. */
internal fun CoroutineScope.homeScaffoldCloseAnd(drawerState: DrawerState, action: () -> Unit) {
    // The close is launched rather than awaited, so action() runs at once while the drawer is
    // still animating shut.
    launch { drawerState.close() }
    action()
}

@Composable
internal fun HomeDrawerCarProfileLabel(label: String) {
    Text(label)
}

@Composable
internal fun HomeDrawerSubscribeLabel(active: Boolean) {
    // "· активна" is added only when active; otherwise the label is plain.
    Text(if (active) "Подписка · активна" else "Подписка")
}
