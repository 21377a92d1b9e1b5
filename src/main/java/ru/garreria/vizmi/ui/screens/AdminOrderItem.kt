package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.garreria.vizmi.data.model.AdminOrder
import ru.garreria.vizmi.ui.VizmiUiState

// Содержимое элемента списка заказов для items(): карточка заказа.
class AdminOrderItem(
    private val items: List<AdminOrder>,
    private val state: VizmiUiState,
    private val pendingKillOrder: MutableState<AdminOrder?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val order = this.items[index]
        // Карточка активна, пока нет загрузки и не открыто подтверждение удаления.
        val enabled = !this.state.loading && this.pendingKillOrder.value == null
        // Keyed on order, so the card keeps the same action object across recompositions until its
        // order changes.
        val onKill = remember(order) { KillOrderAction(order, this.pendingKillOrder) }
        AdminOrderCard(order, enabled, onKill)
    }
}
