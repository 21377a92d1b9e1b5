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
@Suppress("ktlint:standard:property-naming")
internal val lambda_1: @Composable (() -> Unit) = @Composable {
    Icon(Icons.Filled.Add, "Ближе")
}

@Suppress("ktlint:standard:property-naming")
internal val lambda_2: @Composable (() -> Unit) = @Composable {
    Icon(Icons.Filled.Remove, "Дальше")
}

@Suppress("ktlint:standard:property-naming")
internal val lambda_3: @Composable (() -> Unit) = @Composable {
    Icon(Icons.Filled.MyLocation, "Моё местоположение")
}
