/*
 * Lays out the home screen as stacked layers: a full-size clipped map at the bottom, a translucent
 * top bar pinned to the top edge, a rounded sheet pinned to the bottom edge, and an optional small
 * button that floats above the sheet to collapse it. Measurements flow back to the caller through
 * shared MutableIntStates. The top bar writes its bottom edge into topPxState, which the map reads
 * as its top inset. The sheet writes its height into sheetPxState. The class is itself a
 * composable lambda, so one instance can be passed and invoked wherever content is expected.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the layout needs, so the caller builds it once per composition and invokes it
 * in place of a content block.
 */
internal class HomeScaffoldBody(
    private val showSheetCollapse: Boolean,
    private val onToggleSheetCollapse: () -> Unit,
    private val sheetDp: Dp,
    private val map: @Composable (Dp, Boolean, Int, Dp) -> Unit,
    private val drawerOpen: Boolean,
    private val centerOffsetY: Int,
    private val density: Density,
    private val topPxState: MutableIntState,
    private val subtitle: String,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val demo: Boolean,
    private val showSubscribeChip: Boolean,
    private val subscribeActive: Boolean,
    private val onSubscribe: () -> Unit,
    private val onSettings: () -> Unit,
    private val titleLeading: @Composable () -> Unit,
    private val roleLabel: String,
    private val title: String,
    private val subscribeUntilLabel: String?,
    private val sheetPxState: MutableIntState,
    private val maxSheet: Dp,
    private val scroll: ScrollState,
    private val content: (@Composable ColumnScope.() -> Unit),
    private val sheetCollapsed: Boolean,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // Children are drawn in declaration order, so the map comes first and the bars and button
        // overlay it.
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            // Карта обрезается по границам своего контейнера.
            Box(Modifier.fillMaxSize().clipToBounds(), Alignment.TopStart) {
                // The top inset is converted from pixels, so the map follows the last measured bar
                // edge. On the first frame it sees whatever value topPxState already held. A later
                // write recomposes it.
                map(
                    sheetDp,
                    drawerOpen,
                    centerOffsetY,
                    with(density) { topPxState.intValue.toDp() },
                )
            }
            // Remembering the callback gives the modifier the same lambda instance on each
            // recomposition. boundsInRoot().bottom is a float truncated to an int. Because the
            // callback comes after statusBarsPadding, this bottom lies below the status bar. For
            // example, a 24px status bar and a 56px bar give 80.
            val onTopBounds = remember {
                { coords: LayoutCoordinates -> topPxState.intValue = coords.boundsInRoot().bottom.toInt() }
            }
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .onGloballyPositioned(onTopBounds),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                contentColor = MaterialTheme.colorScheme.onSurface,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
            ) {
                HomeScaffoldTopBarRegion(
                    subtitle = subtitle,
                    scope = scope,
                    drawerState = drawerState,
                    demo = demo,
                    showSubscribeChip = showSubscribeChip,
                    subscribeActive = subscribeActive,
                    onSubscribe = onSubscribe,
                    onSettings = onSettings,
                    titleLeading = titleLeading,
                    roleLabel = roleLabel,
                    title = title,
                    subscribeUntilLabel = subscribeUntilLabel,
                )
            }
            // The callback sits before the ime and navigation-bar padding, so the reported height
            // includes those insets. For example, 300px of content plus a 48px navigation bar
            // stores 348.
            val onBottomSize = remember {
                { coords: LayoutCoordinates -> sheetPxState.intValue = coords.size.height }
            }
            Surface(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .onGloballyPositioned(onBottomSize)
                        .windowInsetsPadding(WindowInsets.ime)
                        .navigationBarsPadding(),
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.97f),
                contentColor = MaterialTheme.colorScheme.onSurface,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
            ) {
                HomeScaffoldSheetRegion(
                    maxSheet = maxSheet,
                    scroll = scroll,
                    content = content,
                )
            }
            // The button's offset uses sheetDp from the caller, not the measured sheetPxState. It
            // sits 8dp above that height and 12dp in from the start edge.
            if (showSheetCollapse) {
                SmallFloatingActionButton(
                    onClick = onToggleSheetCollapse,
                    modifier =
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 12.dp, bottom = sheetDp + 8.dp),
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.primary,
                ) {
                    // The icon shows the current collapsed state, and onToggleSheetCollapse
                    // changes it.
                    HomeScaffoldCollapseIcon(isCollapsed = sheetCollapsed)
                }
            }
        }
    }
}
