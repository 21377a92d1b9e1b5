/*
 * Turns adminResetAllSubs on the held view model into a no-argument function value.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class AdminResetAllSubsAction(private val viewModel: VizmiViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.adminResetAllSubs()
    }
}
