/*
 * Formats a coordinate pair as a label, and Locale.US forces a dot decimal separator, so
 * 55.751244, 37.618423 gives "55.75124 37.61842".
 */
package ru.garreria.vizmi.data.route

import java.util.Locale

/**
 * Подпись точки, рядом с которой нет известного места: её координаты.
 * Сервиса геокодирования нет — подпись собирается на месте.
 */
object ReverseGeocoder {
    fun address(lat: Double, lng: Double): String =
        String.format(Locale.US, "%.5f %.5f", lat, lng)
}
