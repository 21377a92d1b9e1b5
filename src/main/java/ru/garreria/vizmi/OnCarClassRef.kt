/*
 * Adapts a VizmiViewModel into a string callback that passes its value unchanged to onCarClass.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnCarClassRef(private val viewModel: VizmiViewModel) : Function1<String, Unit> {
    override fun invoke(carClass: String) {
        viewModel.onCarClass(carClass)
    }
}
