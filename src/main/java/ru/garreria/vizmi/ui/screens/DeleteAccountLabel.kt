/*
 * Provides a small "Удалить учётку" button label as a stateless object called with the button
 * row's scope, which it does not use.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming")
internal object DeleteAccountLabel {
    /**
     * This 12.sp label is longer than the other small labels in these files.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("Удалить учётку", fontSize = 12.sp)
}
