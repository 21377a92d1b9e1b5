/*
 * Draws the "30д" caption as a callable object, so callers write ThirtyDaysLabel(scope); the
 * RowScope parameter goes unused.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object ThirtyDaysLabel {
    /**
     * "30д" at 12.sp, matching the "1д" and "7д" labels.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("30д", fontSize = 12.sp)
}
