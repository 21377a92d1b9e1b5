package ru.garreria.vizmi.ui.theme

import androidx.compose.material3.Typography

/** Шрифты Material 3 по умолчанию. */
val Typography = Typography()
