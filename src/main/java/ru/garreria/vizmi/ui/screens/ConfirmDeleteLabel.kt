/*
 * Provides an "Удалить" button label as a stateless object, and the row scope passed to its invoke
 * goes unused.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ConfirmDeleteLabel {
    /**
     * Same text as DeleteLabel at inherited size, unlike DeleteSmallLabel's 12.sp.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("Удалить")
}
