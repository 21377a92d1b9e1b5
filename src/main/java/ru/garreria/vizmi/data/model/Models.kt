/*
 * Defines case-insensitive regexes that capture a digit-only fare from text.
 */
package ru.garreria.vizmi.data.model

import kotlin.text.Regex
import kotlin.text.RegexOption

internal val FARE_IN_WISH = Regex("желаемая цена:\\s*(\\d+)\\s*(₽|руб)?\\.?", RegexOption.IGNORE_CASE)

/**
 * Group 1 holds the digits; this also matches inside the longer FARE_IN_WISH phrase.
 */
internal val FARE_SHORT = Regex("цена:\\s*(\\d+)\\s*(₽|руб)?\\.?", RegexOption.IGNORE_CASE)
