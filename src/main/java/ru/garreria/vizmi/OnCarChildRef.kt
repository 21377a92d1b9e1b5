/*
 * Adapts a VizmiViewModel into an Int callback that passes its value to onCarChild.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnCarChildRef(private val viewModel: VizmiViewModel) : Function1<Int, Unit> {
    override fun invoke(child: Int) {
        viewModel.onCarChild(child)
    }
}
