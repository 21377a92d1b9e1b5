/*
 * Forwards each name string to the view model's onName, unchanged and unchecked here.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnNameAction(private val viewModel: VizmiViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.onName(name)
    }
}
