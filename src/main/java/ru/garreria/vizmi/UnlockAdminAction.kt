/*
 * Passes the given code string unchanged to the view model's unlockAdmin through a function value.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class UnlockAdminAction(private val viewModel: VizmiViewModel) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.unlockAdmin(code)
    }
}
