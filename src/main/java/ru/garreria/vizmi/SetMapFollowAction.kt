/*
 * Lets a caller that holds only a (MapFollowMode) -> Unit pass the chosen mode to setMapFollow.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.ui.VizmiViewModel

private class SetMapFollowAction(private val viewModel: VizmiViewModel) : (MapFollowMode) -> Unit {
    override fun invoke(mode: MapFollowMode) {
        viewModel.setMapFollow(mode)
    }
}
