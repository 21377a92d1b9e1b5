package ru.garreria.vizmi.data.model

/** Итог отказа от заказа. */
data class CancelResult(
    val feeRub: Int = 0,
    val fareRub: Int = 0,
    val cancelCount: Int = 0,
    val cancelToday: Int = 0,
)
