/*
 * Forwards each Boolean value straight to the view model's setDarkTheme, without change.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class SetDarkThemeAction(private val viewModel: VizmiViewModel) : (Boolean) -> Unit {
    override fun invoke(dark: Boolean) {
        viewModel.setDarkTheme(dark)
    }
}
