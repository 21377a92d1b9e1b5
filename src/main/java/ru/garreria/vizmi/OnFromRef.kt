/*
 * Adapts a VizmiViewModel into a string callback that passes its text to onFrom.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnFromRef(private val viewModel: VizmiViewModel) : Function1<String, Unit> {
    override fun invoke(text: String) {
        viewModel.onFrom(text)
    }
}
