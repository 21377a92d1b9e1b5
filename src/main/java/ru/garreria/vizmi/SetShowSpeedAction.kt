/*
 * Forwards each Boolean show flag straight to the view model's setShowSpeed, without change.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class SetShowSpeedAction(private val viewModel: VizmiViewModel) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        viewModel.setShowSpeed(show)
    }
}
