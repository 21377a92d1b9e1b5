/*
 * Presents openAdminPlans on the held view model as a no-argument function.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OpenAdminPlansAction(private val viewModel: VizmiViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openAdminPlans()
    }
}
