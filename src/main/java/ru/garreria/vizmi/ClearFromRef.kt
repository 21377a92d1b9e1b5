/*
 * Adapts a VizmiViewModel into a no-argument callback that forwards to clearFrom.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class ClearFromRef(private val viewModel: VizmiViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearFrom()
    }
}
