/*
 * Adapts a VizmiViewModel into a callback that passes a message and the onDone function through to
 * submitSupport.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class SubmitSupportRef(private val viewModel: VizmiViewModel) : Function2<String, Function0<Unit>, Unit> {
    override fun invoke(message: String, onDone: Function0<Unit>) {
        viewModel.submitSupport(message, onDone)
    }
}
