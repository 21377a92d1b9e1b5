/*
 * Immutable holder grouping user records, two flags and driver plans; subRequired defaults to
 * true.
 */
package ru.garreria.vizmi.data.model

data class AdminSnapshot(
    val users: List<AdminUser> = emptyList(),
    val debugEnded: Boolean = false,
    val subRequired: Boolean = true,
    val plans: List<DriverPlan> = emptyList(),
)
