/*
 * Compares locations only by freshness against a fixed now: a fix under two minutes old ranks
 * above an older one.
 */
package ru.garreria.vizmi.ui

import android.location.Location

import kotlin.comparisons.compareValues

private class FreshLocationComparator(private val now: Long) : Comparator<Location> {
    override fun compare(o1: Location, o2: Location): Int =
        compareValues(
            if (now - o1.time < 120_000L) 1 else 0,
            if (now - o2.time < 120_000L) 1 else 0,
        )
}
