package ru.garreria.vizmi.data.model

/** Цветовые схемы. */
enum class ColorPalette { TAXI, GO, KIWI, PINE, GRAPHITE }
