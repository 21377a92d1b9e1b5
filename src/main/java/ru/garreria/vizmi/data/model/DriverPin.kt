/*
 * Holds one driver's map marker: position, online and busy state, car details, rating and image
 * URLs, plus the previous coordinates for the marker.
 */
package ru.garreria.vizmi.data.model

/**
 * Only the ID, name, plate, coordinates and online flag must be given; other fields have defaults.
 */
data class DriverPin(
    val userId: Long,
    val name: String,
    val plate: String,
    val lat: Double,
    val lng: Double,
    val online: Boolean,
    val busy: Boolean = false,
    val description: String = "",
    val body: String = "sedan",
    val seats: Int = 4,
    val childSeats: Int = 0,
    val carClass: String = "economy",
    val etaMinutes: Int? = null,
    val heading: Float = 0f,
    val ratingAvg: Float? = null,
    val ratingCount: Int = 0,
    val avatarUrl: String = "",
    val carPhotoUrl: String = "",
    /** Прошлая позиция маркера (между опросами), null — ещё не было. */
    val prevLat: Double? = null,
    val prevLng: Double? = null,
)
