/*
 * Shows the short «сброс» label at a fixed 12.sp; it takes a RowScope so it can be called from
 * button content.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object ResetSmallLabel {
    /**
     * The fixed 12.sp overrides the font size of the surrounding text style.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("сброс", fontSize = 12.sp)
}
