/*
 * Fixed colour constants for each selectable palette. Each palette is grouped as an accent, ink
 * for text, a light paper background, and a dark night background with a raised night surface.
 * VizmiAccents is a plain data holder, so two sets with equal colours compare equal.
 */
package ru.garreria.vizmi.ui.theme

import androidx.compose.ui.graphics.Color

// Палитры. Светлые «бумажные» фоны и ночные поверхности лежат между соседними
// surfaceContainer-оттенками своих схем в Theme.kt.

// TAXI — жёлтое такси на чёрном.
val taxiYellow = Color(0xFFFFCC00)
val taxiYellowDark = Color(0xFFF5B800)
val ink = Color(0xFF1A1A1A)
val inkSoft = Color(0xFF282828)
val paper = Color(0xFFFAF7F0)

/** Зелёный линии маршрута на карте. */
val lineGreen = Color(0xFF22A85A)

// GO — лимонно-жёлтый с тёмным текстом.
val goYellow = Color(0xFFFFDD2D)
val goInk = Color(0xFF1C1A14)
val goPaper = Color(0xFFFFFBE6)
val goNight = Color(0xFF100F0C)
val goNightSurface = Color(0xFF201D16)

// KIWI — лайм и глубокий зелёный.
val kiwiGreen = Color(0xFFA6F34D)
val kiwiGreenDeep = Color(0xFF0B8F4A)
val kiwiInk = Color(0xFF0B2E1C)
val kiwiPaper = Color(0xFFF0FFF5)
val kiwiNight = Color(0xFF06100A)
val kiwiNightSurface = Color(0xFF12251A)

// PINE — хвоя и кора.
val pineGreen = Color(0xFF2D6A4F)
val pineGreenLight = Color(0xFF95D5B2)
val pineInk = Color(0xFF1F2A24)
val pineBrown = Color(0xFF8B5E3C)
val pinePaper = Color(0xFFFBF7EF)
/**
 * DemoJobsTest expects exactly this value as the window's status bar colour once the dark PINE
 * theme is on.
 */
val pineNight = Color(0xFF18130F)
val pineNightSurface = Color(0xFF2A231C)

// GRAPHITE — оттенки серого.
val graphite = Color(0xFF424242)
val graphiteLight = Color(0xFFBDBDBD)
val graphitePaper = Color(0xFFF4F4F4)
val graphiteNight = Color(0xFF0D0D0D)
val graphiteNightSurface = Color(0xFF1E1E1E)

/**
 * Акценты палитры вне схемы Material: [sale] — цвет «хорошего» (активная подписка, линия),
 * [saleContainer]/[onSale] — плашки-овалы поверх карты и текст на них, [rejected] — отказ.
 */
data class VizmiAccents(
    val sale: Color,
    val saleContainer: Color,
    val onSale: Color,
    val rejected: Color,
)
