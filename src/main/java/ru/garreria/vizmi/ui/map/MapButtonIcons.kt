/*
 * Holds three prebuilt composable lambdas, each drawing one filled Material icon, for the map's
 * zoom-in, zoom-out and my-location buttons. As top-level values, the same lambda instance is
 * reused by every button that draws them.
 */
package ru.garreria.vizmi.ui.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Button icons for zooming in, zooming out and my location; the second argument is the
 * accessibility content description.
 */
internal val zoomInIcon: @Composable (() -> Unit) = @Composable {
    Icon(Icons.Filled.Add, "Ближе")
}

internal val zoomOutIcon: @Composable (() -> Unit) = @Composable {
    Icon(Icons.Filled.Remove, "Дальше")
}

internal val myLocationIcon: @Composable (() -> Unit) = @Composable {
    Icon(Icons.Filled.MyLocation, "Моё местоположение")
}
