/*
 * Adapts a VizmiViewModel into a string callback that passes its value to onEmail.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnEmailRef(private val viewModel: VizmiViewModel) : Function1<String, Unit> {
    override fun invoke(email: String) {
        viewModel.onEmail(email)
    }
}
