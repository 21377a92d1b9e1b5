/*
 * Shows the «Сброс сроков подписок» label; it takes a RowScope so it can be called from button
 * content.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ResetSubsLabel {
    /**
     * No fontSize is passed, so the size comes from the surrounding text style.
     */
    @Composable
    operator fun invoke(scope: RowScope) = Text("Сброс сроков подписок")
}
