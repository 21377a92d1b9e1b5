/*
 * Keeps the wrapped comparator's result when it is nonzero and breaks its ties by provider rank.
 */
package ru.garreria.vizmi.ui

import android.location.Location

import kotlin.comparisons.compareValues

private class ProviderPriorityComparator(private val base: Comparator<Location>) : Comparator<Location> {
    override fun compare(o1: Location, o2: Location): Int =
        base.compare(o1, o2).takeIf { it != 0 } ?: compareValues(providerRank(o1.provider), providerRank(o2.provider))

    /**
     * Fused and gps share rank 2, so they tie; null or other providers get 0.
     */
    private fun providerRank(provider: String?): Int = when (provider) {
        "fused" -> 2
        "gps" -> 2
        else -> 0
    }
}
