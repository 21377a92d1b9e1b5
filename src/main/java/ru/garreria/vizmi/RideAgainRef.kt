/*
 * Adapts a VizmiViewModel into a callback that takes a RideOrder and hands it unchanged to
 * rideAgain.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.ui.VizmiViewModel

private class RideAgainRef(private val viewModel: VizmiViewModel) : Function1<RideOrder, Unit> {
    override fun invoke(order: RideOrder) {
        viewModel.rideAgain(order)
    }
}
