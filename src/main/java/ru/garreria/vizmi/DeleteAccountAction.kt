/*
 * Passes the given password string unchanged to the view model's deleteAccount through a function
 * value.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class DeleteAccountAction(private val viewModel: VizmiViewModel) : (String) -> Unit {
    override fun invoke(password: String) {
        viewModel.deleteAccount(password)
    }
}
