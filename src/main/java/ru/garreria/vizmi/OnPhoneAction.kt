/*
 * Forwards each phone string to the view model's onPhone, unchanged and unchecked here.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnPhoneAction(private val viewModel: VizmiViewModel) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.onPhone(phone)
    }
}
