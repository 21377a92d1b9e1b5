/*
 * Adapts a VizmiViewModel into a string callback that passes its value unchanged to onPassword.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnPasswordRef(private val viewModel: VizmiViewModel) : Function1<String, Unit> {
    override fun invoke(password: String) {
        viewModel.onPassword(password)
    }
}
