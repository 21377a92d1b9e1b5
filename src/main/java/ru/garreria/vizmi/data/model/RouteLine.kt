package ru.garreria.vizmi.data.model

import kotlin.math.max

/** Линия маршрута: точки для отрисовки, длительность и расстояние. */
data class RouteLine(
    val points: List<Pair<Double, Double>> = emptyList(),
    val durationSec: Int = 0,
    val distanceM: Int = 0,
) {
    /** Длительность в минутах, округлённая до ближайшей, не меньше 1. */
    val minutes: Int get() = max(1, (durationSec + 30) / 60)
}
