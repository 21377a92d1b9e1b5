/*
 * Wraps the view model as a (Long) -> Unit that passes each order id to adminDeleteOrder.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class AdminDeleteOrderAction(private val viewModel: VizmiViewModel) : (Long) -> Unit {
    override fun invoke(orderId: Long) {
        viewModel.adminDeleteOrder(orderId)
    }
}
