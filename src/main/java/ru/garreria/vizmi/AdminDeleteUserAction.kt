/*
 * Wraps the view model as a (Long) -> Unit that passes each user id to adminDeleteUser.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class AdminDeleteUserAction(private val viewModel: VizmiViewModel) : (Long) -> Unit {
    override fun invoke(userId: Long) {
        viewModel.adminDeleteUser(userId)
    }
}
