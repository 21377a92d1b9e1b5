/*
 * Keeps the wrapped comparator's nonzero result and otherwise ranks the later fix time as greater.
 */
package ru.garreria.vizmi.ui

import android.location.Location

import kotlin.comparisons.compareValues

private class TimeComparator(private val base: Comparator<Location>) : Comparator<Location> {
    override fun compare(o1: Location, o2: Location): Int =
        base.compare(o1, o2).takeIf { it != 0 } ?: compareValues(o1.time, o2.time)
}
