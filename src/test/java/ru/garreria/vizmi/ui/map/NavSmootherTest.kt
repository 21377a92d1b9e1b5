package ru.garreria.vizmi.ui.map

import org.junit.Assert.assertEquals
import org.junit.Test

class NavSmootherTest {
    @Test
    fun wrapDeltaTakesTheShortTurnAcrossNorth() {
        assertEquals(20f, NavSmoother.wrapDelta(350f, 10f), 1e-4f)
        assertEquals(-20f, NavSmoother.wrapDelta(10f, 350f), 1e-4f)
        assertEquals(-45f, NavSmoother.wrapDelta(90f, 45f), 1e-4f)
    }

    @Test
    fun blendHeadingStaysIn0To360() {
        assertEquals(0f, NavSmoother.blendHeading(350f, 10f, 0.5f), 1e-4f)
        assertEquals(355f, NavSmoother.blendHeading(5f, 345f, 0.5f), 1e-4f)
    }
}
