/*
 * Provides the compact "1д" label as a stateless object, and its invoke is given a button row's
 * scope but leaves it unused.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object OneDayLabel {
    /**
     * "1д" at 12.sp, the same size as the "7д" and "30д" labels.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("1д", fontSize = 12.sp)
}
