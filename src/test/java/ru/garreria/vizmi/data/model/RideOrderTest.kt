/*
 * Checks how RideOrder reads the offered fare from its fields and wish text, what wish text
 * remains once the price is removed, and the order of the driver and passenger notes.
 */
package ru.garreria.vizmi.data.model

import org.junit.Assert.assertEquals
import org.junit.Test

class RideOrderTest {
    /**
     * Builds a pending order in which only the wish text and wantFare vary.
     */
    private fun order(wish: String = "", wantFare: Int = 0) = RideOrder(
        1, OrderStatus.PENDING, "Анна", from = GeoPointDto(0.0, 0.0), to = GeoPointDto(0.0, 0.0),
        wish = wish, wantFare = wantFare,
    )

    private fun notes(driverAt: Long, paxAt: Long) =
        RideOrder(
            1, OrderStatus.ACCEPTED, "Анна", from = GeoPointDto(0.0, 0.0), to = GeoPointDto(0.0, 0.0),
            delayNote = "d", delayNoteAt = driverAt, paxNote = "p", paxNoteAt = paxAt,
        ).noteLines().map { it.text }

    @Test
    fun offeredFarePrefersWantFareThenWishThenShortPrice() {
        // wantFare 300 wins over the wish. The "Желаемая цена" figure 250 beats the earlier short
        // "цена: 100". A short price alone gives 180, and no price at all gives 0.
        assertEquals(300, order("Желаемая цена: 250 ₽", wantFare = 300).offeredFare())
        assertEquals(250, order("цена: 100. Желаемая цена: 250 ₽").offeredFare())
        assertEquals(180, order("Багаж, цена: 180").offeredFare())
        assertEquals(0, order("Багаж").offeredFare())
    }

    @Test
    fun wishExtraStripsThePrice() {
        assertEquals("Заехать во двор", order("Желаемая цена: 250 ₽. Заехать во двор").wishExtra())
        assertEquals("", order("Желаемая цена: 250 ₽.").wishExtra())
    }

    @Test
    fun noteLinesByTimeUntimedLastDriverFirstOnTie() {
        // The earlier time comes first, so 100 goes before 200. An untimed note (0) sorts last,
        // and on equal times the driver's note leads.
        assertEquals(listOf("p", "d"), notes(driverAt = 200, paxAt = 100))
        assertEquals(listOf("p", "d"), notes(driverAt = 0, paxAt = 100))
        assertEquals(listOf("d", "p"), notes(driverAt = 100, paxAt = 100))
    }
}
