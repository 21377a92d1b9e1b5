/*
 * Draws the "7д" caption in 12.sp text as a callable object; the RowScope argument is accepted but
 * never used by the body.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object SevenDaysLabel {
    /**
     * Keep this 12.sp in step with the "1д" and "30д" labels.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("7д", fontSize = 12.sp)
}
