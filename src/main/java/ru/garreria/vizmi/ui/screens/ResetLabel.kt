/*
 * Shows the fixed «Сбросить» label; taking a RowScope lets it be called as ResetLabel(this) from
 * button content.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ResetLabel {
    /**
     * Operator invoke lets callers write ResetLabel(scope) to emit the "Сбросить" label.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("Сбросить")
}
