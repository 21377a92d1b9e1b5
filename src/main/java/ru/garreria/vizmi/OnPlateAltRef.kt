/*
 * Adapts a VizmiViewModel into a string callback that passes its value to onPlate.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnPlateAltRef(private val viewModel: VizmiViewModel) : Function1<String, Unit> {
    override fun invoke(plate: String) {
        viewModel.onPlate(plate)
    }
}
