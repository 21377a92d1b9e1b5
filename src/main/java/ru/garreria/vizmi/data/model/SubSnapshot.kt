package ru.garreria.vizmi.data.model

/**
 * Снимок состояния подписки водителя.
 */
data class SubSnapshot(
    val paid: Boolean = false,
    val plan: String = "",
    val untilMs: Long = 0,
    val source: String = "",
    val debugEnded: Boolean = false,
    /** Требуется подписка водителя. */
    val subRequired: Boolean = true,
)
