/*
 * Lets a caller that holds only an (AlertHow) -> Unit pass the chosen value to setAlertHow.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.data.model.AlertHow
import ru.garreria.vizmi.ui.VizmiViewModel

private class SetAlertHowAction(private val viewModel: VizmiViewModel) : (AlertHow) -> Unit {
    override fun invoke(alertHow: AlertHow) {
        viewModel.setAlertHow(alertHow)
    }
}
