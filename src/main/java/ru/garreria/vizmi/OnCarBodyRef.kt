/*
 * Adapts a VizmiViewModel into a string callback that passes its value to onCarBody.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnCarBodyRef(private val viewModel: VizmiViewModel) : Function1<String, Unit> {
    override fun invoke(body: String) {
        viewModel.onCarBody(body)
    }
}
