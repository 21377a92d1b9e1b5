/*
 * Carries a latitude/longitude pair and an address, which is empty by default.
 */
package ru.garreria.vizmi.data.model

data class GeoPointDto(
    val lat: Double,
    val lng: Double,
    val address: String = ""
)
