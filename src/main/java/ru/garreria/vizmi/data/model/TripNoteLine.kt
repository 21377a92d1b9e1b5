/*
 * Holds one trip note and labels its sender relative to the viewer.
 */
package ru.garreria.vizmi.data.model

data class TripNoteLine(
    val fromDriver: Boolean,
    val text: String,
    val at: Long,
    val clock: String = "",
) {
    /**
     * The viewer's own notes fall through to "Вы", e.g. a driver note with passengerView false.
     */
    fun who(passengerView: Boolean): String = when {
        fromDriver && passengerView -> "Водитель"
        !fromDriver && !passengerView -> "Пассажир"
        else -> "Вы"
    }
}
