/*
 * Lets a caller that holds only an (AlertWhen) -> Unit pass the chosen value to setAlertWhen.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.data.model.AlertWhen
import ru.garreria.vizmi.ui.VizmiViewModel

private class SetAlertWhenAction(private val viewModel: VizmiViewModel) : (AlertWhen) -> Unit {
    override fun invoke(alertWhen: AlertWhen) {
        viewModel.setAlertWhen(alertWhen)
    }
}
