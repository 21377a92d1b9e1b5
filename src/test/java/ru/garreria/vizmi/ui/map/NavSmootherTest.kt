/*
 * Checks NavSmoother's heading arithmetic across north and its rule for dropping implausible
 * position jumps.
 */
package ru.garreria.vizmi.ui.map

import android.location.Location
import android.location.LocationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// Robolectric: accept() reads android.location.Location.
@RunWith(AndroidJUnit4::class)
class NavSmootherTest {
    @Test
    fun wrapDeltaTakesTheShortTurnAcrossNorth() {
        // wrapDelta gives the signed shortest turn: 350° to 10° is +20 and back is −20, never the
        // 340° way round.
        assertEquals(20f, NavSmoother.wrapDelta(350f, 10f), 1e-4f)
        assertEquals(-20f, NavSmoother.wrapDelta(10f, 350f), 1e-4f)
        assertEquals(-45f, NavSmoother.wrapDelta(90f, 45f), 1e-4f)
    }

    @Test
    fun blendHeadingStaysIn0To360() {
        // Halfway between 350° and 10° must be 0°, not 180°, with results wrapped into 0–360.
        assertEquals(0f, NavSmoother.blendHeading(350f, 10f, 0.5f), 1e-4f)
        assertEquals(355f, NavSmoother.blendHeading(5f, 345f, 0.5f), 1e-4f)
    }

    @Test
    fun aJumpIsDroppedButAFarFixAfterAGpsGapIsTaken() {
        val nav = NavSmoother()
        fun fix(northM: Double, sec: Long) = Location(LocationManager.GPS_PROVIDER).apply {
            // Dividing by 111 320 m per degree of latitude turns northM into degrees, while
            // longitude stays fixed.
            latitude = 67.0 + northM / 111_320.0
            longitude = 32.0
            accuracy = 5f
            elapsedRealtimeNanos = sec * 1_000_000_000L
        }
        assertTrue(nav.accept(fix(0.0, 1), 1_000, hasFix = false))
        // A fix 150 m away one second after the first is refused. The same spot four seconds
        // later, five seconds after the last accepted fix, is taken.
        assertFalse(nav.accept(fix(150.0, 2), 2_000, hasFix = true))
        assertTrue(nav.accept(fix(150.0, 6), 6_000, hasFix = true))
    }
}
