/*
 * Provides a compact "Удалить" button label as a stateless object, and its invoke receives the
 * button row's scope but never reads it.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object DeleteSmallLabel {
    /**
     * 12.sp variant of "Удалить"; DeleteLabel and ConfirmDeleteLabel use inherited size.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("Удалить", fontSize = 12.sp)
}
