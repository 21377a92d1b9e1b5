/*
 * Result of snapOnRoute: the projected point, its offset, progress and remaining path.
 */
package ru.garreria.vizmi.data.route

data class RouteSnap(
    val lat: Double,
    val lng: Double,
    val distM: Double,
    val traveledM: Double,
    val remainM: Double,
    val remainPoints: List<Pair<Double, Double>>,
)
