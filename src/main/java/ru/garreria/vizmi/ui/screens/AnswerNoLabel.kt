/*
 * Supplies the "Нет" button label as a callable object, and its invoke takes the button row's
 * scope but ignores it.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object AnswerNoLabel {
    /**
     * The "Нет" label; as an object, it keeps no state between calls.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("Нет")
}
