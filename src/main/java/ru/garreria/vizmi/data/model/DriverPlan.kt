/*
 * Describes a driver plan: its duration in hours, display texts and two prices.
 */
package ru.garreria.vizmi.data.model

data class DriverPlan(
    val id: String,
    val name: String,
    val hours: Int,
    val term: String,
    val description: String,
    val price: Int,
    val oldPrice: Int
)
