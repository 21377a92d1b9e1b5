/*
 * Immutable per-user record of role flags and driver payment state; only subSource has a default,
 * so every other field must be supplied.
 */
package ru.garreria.vizmi.data.model

data class AdminUser(
    val id: Long,
    val name: String,
    val email: String,
    val nick: String,
    val role: String,
    val isDriver: Boolean,
    val isPassenger: Boolean,
    val chatOk: Boolean,
    val isAdmin: Boolean,
    val driverPaid: Boolean,
    val driverPlan: String,
    val paidUntilMs: Long,
    val subSource: String = "",
)
