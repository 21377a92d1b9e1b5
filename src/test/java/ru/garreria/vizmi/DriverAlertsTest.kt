/*
 * Checks DriverAlerts.allowed, which decides whether an AlertEvent may raise an alert under each
 * AlertWhen mode. A helper evaluates allowed for every event and every combination of the three
 * boolean flags, so the OFF and ALWAYS modes can be shown to ignore the flags entirely. The ONLINE
 * tests then fix the cases that do depend on the flags.
 */
package ru.garreria.vizmi

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.garreria.vizmi.data.model.AlertWhen

// Robolectric: DriverAlerts builds a main-looper Handler when first touched.
@RunWith(AndroidJUnit4::class)
class DriverAlertsTest {
    private val flags = listOf(false, true)

    /**
     * Each event is tried with 2×2×2 = 8 flag combinations, and all results go into a set. A set
     * holding a single value means the mode gives the same answer no matter what the flags are.
     */
    private fun allowedEverywhere(mode: AlertWhen): Set<Boolean> =
        AlertEvent.entries.flatMap { e ->
            flags.flatMap { driver ->
                flags.flatMap { online ->
                    flags.map { job -> DriverAlerts.allowed(mode, driver, online, job, e) }
                }
            }
        }.toSet()

    @Test
    fun offNeverAlwaysAlways() {
        assertEquals(setOf(false), allowedEverywhere(AlertWhen.OFF))
        assertEquals(setOf(true), allowedEverywhere(AlertWhen.ALWAYS))
    }

    @Test
    fun onlineModeAlwaysAlertsPassenger() {
        // With the first flag false, every event passes, even though the online and job flags are
        // both false.
        assertTrue(AlertEvent.entries.all { DriverAlerts.allowed(AlertWhen.ONLINE, false, false, false, it) })
    }

    @Test
    fun onlineModeNewOrderOnlyForOnlineDriver() {
        assertTrue(DriverAlerts.allowed(AlertWhen.ONLINE, true, true, false, AlertEvent.NEW_ORDER))
        // NEW_ORDER needs the online flag. Being on a job alone is not enough, unlike the other
        // events below.
        assertFalse(DriverAlerts.allowed(AlertWhen.ONLINE, true, false, true, AlertEvent.NEW_ORDER))
    }

    @Test
    fun onlineModeOtherEventsOnlineOrOnJob() {
        val e = AlertEvent.PAX_MESSAGE
        assertTrue(DriverAlerts.allowed(AlertWhen.ONLINE, true, true, false, e))
        assertTrue(DriverAlerts.allowed(AlertWhen.ONLINE, true, false, true, e))
        // For PAX_MESSAGE, only the case where online and job are both false blocks the alert.
        assertFalse(DriverAlerts.allowed(AlertWhen.ONLINE, true, false, false, e))
    }
}
