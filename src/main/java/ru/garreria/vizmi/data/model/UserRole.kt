/*
 * Lists the roles a user can hold, with NONE as a role.
 */
package ru.garreria.vizmi.data.model

enum class UserRole {
    NONE, PASSENGER, DRIVER
}
