/*
 * Adapts a VizmiViewModel into a callback that passes the old password, then the new one, to
 * changePassword.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class ChangePasswordRef(private val viewModel: VizmiViewModel) : Function2<String, String, Unit> {
    override fun invoke(oldPassword: String, newPassword: String) {
        viewModel.changePassword(oldPassword, newPassword)
    }
}
