/*
 * Six sort keys, each corresponding to an AdminUser field or flag.
 */
package ru.garreria.vizmi.data.model

enum class AdminUserSort { ID, NAME, EMAIL, DRIVER, PAID, CHAT }
