/*
 * Checks RouteService against a MockWebServer scripted as the router. A failing router must yield
 * a straight fallback line. A good answer must be used as it is, with the requested ends added.
 */
package ru.garreria.vizmi.data.route

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

// Robolectric: RouteService logs through android.util.Log.
@RunWith(AndroidJUnit4::class)
class RouteServiceTest {
    private val server = MockWebServer()

    // A and B in Полярные Зори, 691 m apart.
    private val a = 67.3658 to 32.4981
    /**
     * These pairs are (lat, lng), while the router's JSON lists [lng, lat].
     */
    private val b = 67.3700 to 32.5100

    @Before
    fun start() {
        server.start()
        System.setProperty("vizmi.osrm.base", server.url("/").toString())
    }

    @After
    fun stop() {
        System.clearProperty("vizmi.osrm.base")
        server.shutdown()
    }

    private fun route() = runBlocking { RouteService.route(a.first, a.second, b.first, b.second) }

    private fun assertNear(expected: Pair<Double, Double>, actual: Pair<Double, Double>) {
        assertEquals(expected.first, actual.first, 1e-9)
        assertEquals(expected.second, actual.second, 1e-9)
    }

    @Test
    fun failedRouterGivesStraightLine() {
        server.enqueue(MockResponse().setResponseCode(500))
        val line = route()
        assertEquals(9, line.points.size)
        assertNear(a, line.points.first())
        // Nine points with the midpoint at index 4 means eight even steps from A to B.
        assertNear((a.first + b.first) / 2 to (a.second + b.second) / 2, line.points[4])
        assertNear(b, line.points.last())
        assertEquals(691, line.distanceM)
    }

    @Test
    fun goodRouteIsUsedWithEndsPinned() {
        val body = """{"code":"Ok","routes":[{"distance":950.2,"duration":123.4,"geometry":
            {"coordinates":[[32.4985,67.3659],[32.5040,67.3690],[32.5095,67.3699]]}}]}"""
        server.enqueue(MockResponse().setBody(body))
        val line = route()
        // The router's first and last points lie near A and B but not on them. The expected list
        // prepends A, appends B and swaps each [lng, lat].
        assertEquals(listOf(a, 67.3659 to 32.4985, 67.3690 to 32.5040, 67.3699 to 32.5095, b), line.points)
        // The router's 123.4 s and 950.2 m come back as whole numbers.
        assertEquals(123, line.durationSec)
        assertEquals(950, line.distanceM)
    }
}
