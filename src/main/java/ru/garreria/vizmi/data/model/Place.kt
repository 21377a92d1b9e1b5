package ru.garreria.vizmi.data.model

/** Именованное место с координатами. */
data class Place(
    val id: Long,
    val name: String,
    val lat: Double,
    val lng: Double,
)
