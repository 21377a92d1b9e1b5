/*
 * Sorts RideOrder by descending id: ids 3 and 7 come out as 7, 3.
 */
package ru.garreria.vizmi.data.repo

import ru.garreria.vizmi.data.model.RideOrder

private class TripHistoryIdDescComparator :
        Comparator<RideOrder> {
    override fun compare(a: RideOrder, b: RideOrder): Int = b.id.compareTo(a.id)
}
