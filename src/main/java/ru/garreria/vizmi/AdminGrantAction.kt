/*
 * Adapts the view model to a two-argument function that hands id and value unchanged to
 * adminGrant.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class AdminGrantAction(private val viewModel: VizmiViewModel) : (Long, String) -> Unit {
    override fun invoke(id: Long, value: String) {
        viewModel.adminGrant(id, value)
    }
}
