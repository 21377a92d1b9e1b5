/*
 * Adapts the view model to a function that takes a list of DriverPlan values and passes the whole
 * list to saveAdminPlans.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.data.model.DriverPlan
import ru.garreria.vizmi.ui.VizmiViewModel

private class SaveAdminPlansAction(private val viewModel: VizmiViewModel) : (List<DriverPlan>) -> Unit {
    override fun invoke(plans: List<DriverPlan>) {
        viewModel.saveAdminPlans(plans)
    }
}
