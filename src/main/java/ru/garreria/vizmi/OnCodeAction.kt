/*
 * Forwards each code string to the view model's onCode, unchanged and unchecked here.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnCodeAction(private val viewModel: VizmiViewModel) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.onCode(code)
    }
}
