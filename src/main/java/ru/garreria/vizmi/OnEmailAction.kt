/*
 * Forwards each email string to the view model's onEmail, unchanged and unchecked here.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnEmailAction(private val viewModel: VizmiViewModel) : (String) -> Unit {
    override fun invoke(email: String) {
        viewModel.onEmail(email)
    }
}
