/*
 * Enumerates six order states; their ordinals and compareTo follow declaration order.
 */
package ru.garreria.vizmi.data.model

enum class OrderStatus { PENDING, ACCEPTED, ARRIVED, IN_TRIP, COMPLETED, CANCELLED }
