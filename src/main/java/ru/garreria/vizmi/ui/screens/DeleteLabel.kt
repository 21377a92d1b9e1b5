/*
 * Provides the plain "Удалить" button label as a stateless callable object, and the row scope
 * argument is accepted but unused.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object DeleteLabel {
    /**
     * "Удалить" at inherited size; DeleteSmallLabel shows the same word at 12.sp.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("Удалить")
}
