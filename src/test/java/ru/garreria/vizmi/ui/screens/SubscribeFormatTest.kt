/*
 * Checks formatDriverSubLeft(until, now) on millisecond times: it gives nothing once the end is
 * reached, a partial minute reads as one minute, and days appear only from 48 hours.
 */
package ru.garreria.vizmi.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Test

class SubscribeFormatTest {
    private val now = 1_700_000_000_000L
    private val min = 60_000L
    private val hour = 60 * min

    @Test
    fun expiredOrEndingNowIsEmpty() {
        assertEquals("", formatDriverSubLeft(now - 1, now))
        assertEquals("", formatDriverSubLeft(now, now))
    }

    @Test
    fun underAMinuteShowsOneMinute() {
        assertEquals("ещё 1 мин.", formatDriverSubLeft(now + 30_000, now))
    }

    @Test
    fun daysOnlyFrom48Hours() {
        // 47 h 59 min must still read as hours.
        assertEquals("ещё 47 ч.", formatDriverSubLeft(now + 47 * hour + 59 * min, now))
        assertEquals("ещё 2 дн.", formatDriverSubLeft(now + 48 * hour, now))
    }
}
