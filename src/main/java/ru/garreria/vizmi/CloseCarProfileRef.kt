/*
 * Adapts a VizmiViewModel into a no-argument callback that forwards to closeCarProfile.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class CloseCarProfileRef(private val viewModel: VizmiViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeCarProfile()
    }
}
