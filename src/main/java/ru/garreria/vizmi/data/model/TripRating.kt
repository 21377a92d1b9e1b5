/*
 * Holds seven integer rating scores and a comment that defaults to empty.
 */
package ru.garreria.vizmi.data.model

data class TripRating(
    val overall: Int,
    val comfort: Int,
    val safety: Int,
    val carState: Int,
    val carClean: Int,
    val polite: Int,
    val talk: Int,
    val comment: String = ""
)
