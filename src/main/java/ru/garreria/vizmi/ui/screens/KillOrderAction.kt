/*
 * Binds one admin order to a shared nullable holder and gives a reusable no-argument click
 * handler. Several actions may share one holder, and the last one called decides its value.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.runtime.MutableState

import ru.garreria.vizmi.data.model.AdminOrder

/**
 * Запрос удаления заказа — открывает подтверждение.
 */
internal class KillOrderAction(
    private val order: AdminOrder,
    private val pendingKillOrder: MutableState<AdminOrder?>,
) : () -> Unit {
    /**
     * Setting the state opens the confirmation; a later request replaces the pending order.
     */
    override fun invoke() {
        pendingKillOrder.value = order
    }
}
