/*
 * Adapts a VizmiViewModel into a Long callback that passes the id to selectTo.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class SelectToRef(private val viewModel: VizmiViewModel) : Function1<Long, Unit> {
    override fun invoke(id: Long) {
        viewModel.selectTo(id)
    }
}
