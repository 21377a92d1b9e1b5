/*
 * Drives HttpRepository end to end against an in-process VizmiStubServer. JUnit builds a new test
 * instance per test method, so every test gets a fresh stub with no accounts or orders, and the
 * same e-mails can be reused. The stub's address reaches the repository through the vizmi.api.base
 * system property, which is set before each test and cleared before the stub stops.
 */
package ru.garreria.vizmi.data.repo

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.OrderPrefs
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.model.TripRating
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.stub.VizmiStubServer

/** Server mode (J20): HttpRepository against the API stub. Robolectric: VizmiLog uses android.util.Log. */
@RunWith(AndroidJUnit4::class)
class StubServerTest {
    /**
     * The constructor argument is the admin password that adminUnlock must match later.
     */
    private val stub = VizmiStubServer("admin-secret")
    private val repo = HttpRepository()

    @Before
    fun start() {
        System.setProperty("vizmi.api.base", stub.start().baseUrl)
    }

    @After
    fun stop() {
        System.clearProperty("vizmi.api.base")
        stub.stop()
    }

    /**
     * Registers, then confirms the e-mail with the code the stub keeps (read through codeFor,
     * since no mail is sent), then picks the role. The stub checks the plate only for DRIVER.
     */
    private suspend fun user(email: String, role: UserRole): Session {
        repo.register("Анна", "+79210000001", email, "secret77", role == UserRole.PASSENGER, role == UserRole.DRIVER)
        val s = repo.verifyEmail(email, stub.codeFor(email)!!)
        return repo.setRole(s.token, role, "А777АА51")
    }

    @Test
    fun j20_aWholeRideRunsThroughHttpRepository(): Unit = runBlocking {
        val pax = user("anna@mail.ru", UserRole.PASSENGER)
        val drv = user("oleg@mail.ru", UserRole.DRIVER)
        // The driver unlocks admin rights for their own token and grants themselves the week plan.
        // admin_user_sub is the stub's only way to an active subscription, so the next ping may go
        // online.
        repo.adminUnlock(drv.token, "admin-secret")
        repo.adminUserSub(drv.token, drv.userId, "week")
        assertTrue(repo.pingDriver(drv.token, 67.37, 32.50, true).paid)
        val order = repo.createOrder(
            pax.token,
            GeoPointDto(67.3658, 32.4981, "Полярные Зори"),
            GeoPointDto(67.1569, 32.4122, "Кандалакша"),
            "Желаемая цена: 500 ₽",
            OrderPrefs(fare = 500),
        )
        assertEquals(listOf(order.id), repo.pendingOrders(drv.token).map { it.id })
        repo.acceptOrder(drv.token, order.id, drv.plate)
        // The stub accepts only ACCEPTED, ARRIVED, IN_TRIP, COMPLETED in this order, one step per
        // call.
        listOf("ARRIVED", "IN_TRIP", "COMPLETED").forEach { repo.updateOrder(drv.token, order.id, it) }
        val rated = repo.rateOrder(pax.token, order.id, TripRating(5, 5, 5, 4, 5, 5, 5, "Спасибо"), skip = false)
        assertEquals(OrderStatus.COMPLETED to 5, rated.status to rated.ratingOverall)
        assertEquals(500, rated.offeredFare())
    }

    @Test
    fun anUnpaidDriverIsRefusedGoingOnline(): Unit = runBlocking {
        val drv = user("oleg@mail.ru", UserRole.DRIVER)
        // With no admin_user_sub grant, the stub answers 400 with its subscription-needed text.
        // The test expects the repository to raise that as an IllegalStateException carrying the
        // text.
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { repo.pingDriver(drv.token, 67.37, 32.50, true) } }
        assertTrue(e.message!!.contains("подписк"))
    }

    @Test
    fun adminUnlockRefusesAWrongPassword(): Unit = runBlocking {
        val u = user("anna@mail.ru", UserRole.PASSENGER)
        assertThrows(IllegalStateException::class.java) { runBlocking { repo.adminUnlock(u.token, "guess") } }
        // A failed unlock leaves the token outside the admin set, so admin actions are refused as
        // well.
        assertThrows(IllegalStateException::class.java) { runBlocking { repo.adminUsers(u.token) } }
    }
}
