/*
 * Adapts a VizmiViewModel into a string callback that passes its text to onTo.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnToRef(private val viewModel: VizmiViewModel) : Function1<String, Unit> {
    override fun invoke(text: String) {
        viewModel.onTo(text)
    }
}
