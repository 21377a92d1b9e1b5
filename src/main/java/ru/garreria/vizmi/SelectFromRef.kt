/*
 * Adapts a VizmiViewModel into a Long callback that passes the id to selectFrom.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class SelectFromRef(private val viewModel: VizmiViewModel) : Function1<Long, Unit> {
    override fun invoke(id: Long) {
        viewModel.selectFrom(id)
    }
}
