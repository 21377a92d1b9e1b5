/*
 * Adapts a VizmiViewModel into an Int callback that passes its value to onCarSeats.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnCarSeatsRef(private val viewModel: VizmiViewModel) : Function1<Int, Unit> {
    override fun invoke(seats: Int) {
        viewModel.onCarSeats(seats)
    }
}
