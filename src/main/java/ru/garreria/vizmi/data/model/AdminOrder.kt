/*
 * Holds one order row for an admin list; only id, status, from and to need values.
 */
package ru.garreria.vizmi.data.model

data class AdminOrder(
    val id: Long,
    val status: String,
    val from: String,
    val to: String,
    val fare: Int = 0,
    val passenger: String = "",
    val passengerEmail: String = "",
    val driver: String = "",
    val createdAt: String = "",
    val live: Boolean = false,
)
