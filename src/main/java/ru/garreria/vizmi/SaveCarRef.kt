/*
 * Adapts a VizmiViewModel into a no-argument callback that forwards to saveCar.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class SaveCarRef(private val viewModel: VizmiViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.saveCar()
    }
}
