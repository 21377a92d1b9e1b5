/*
 * Forwards each Boolean ended flag straight to the view model's setDebugEnded, without change.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class SetDebugEndedAction(private val viewModel: VizmiViewModel) : (Boolean) -> Unit {
    override fun invoke(ended: Boolean) {
        viewModel.setDebugEnded(ended)
    }
}
