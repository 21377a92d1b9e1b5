/*
 * Checks the rules DemoRepository enforces in memory. Each refusal is thrown as an exception, and
 * refusal turns it into its message for comparison. JUnit creates a new test instance per test, so
 * every test starts with a fresh repository and no orders or notes carry over.
 */
package ru.garreria.vizmi.data.repo

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import ru.garreria.vizmi.data.model.DriverPlans
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.OrderPrefs
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.UserRole

class DemoRepositoryTest {
    private val repo = DemoRepository()

    // The note gap runs on the real clock; clearing the last-note times stands in for 20 s.
    private fun pass() = (DemoRepository::class.java.getDeclaredField("lastNoteAt")
        .apply { isAccessible = true }.get(repo) as MutableMap<*, *>).clear()

    private suspend fun order() =
        repo.createOrder("t", GeoPointDto(67.36, 32.49), GeoPointDto(67.37, 32.50), "", OrderPrefs())

    /**
     * Creates and accepts a fresh order. The caller must close any earlier order first, because
     * only one order may be open.
     */
    private suspend fun accepted() = repo.acceptOrder("t", order().id, "A001AA")

    private suspend fun note(id: Long, fromPassenger: Boolean = false, text: String = "еду") =
        repo.sendDelayNote("t", id, text, fromPassenger)

    private suspend fun refusal(block: suspend () -> Unit): String? =
        runCatching { block() }.exceptionOrNull()?.message

    @Test
    fun oneOpenOrderAtATime() = runTest {
        val first = order()
        assertEquals("Сначала заверши или отмени текущий заказ", refusal { order() })
        repo.cancelOrder("t", first.id)
        assertEquals(OrderStatus.PENDING, order().status)
    }

    @Test
    fun atMostFourNotesPerSide() = runTest {
        val id = accepted().id
        // Four driver notes, with the wait cleared after each, reach the limit, so the fifth is
        // refused. The passenger's count is separate and starts at 1.
        repeat(4) { note(id); pass() }
        assertEquals("Лимит сообщений по заказу. Если срочно — запроси звонок", refusal { note(id) })
        assertEquals(1, note(id, fromPassenger = true).paxNoteCount)
    }

    @Test
    fun secondNoteFromSameSideWaits20Seconds() = runTest {
        val id = accepted().id
        note(id)
        // Without pass, the second driver note comes too soon. The passenger can still write at
        // once, which shows the wait is kept per side.
        assertEquals("Подожди несколько секунд", refusal { note(id) })
        assertEquals(1, note(id, fromPassenger = true).paxNoteCount)
    }

    @Test
    fun blankNoteRefused() = runTest {
        val id = accepted().id
        assertEquals("Напиши пару слов", refusal { note(id, text = "  ") })
    }

    @Test
    fun releaseOnlyBeforeTrip() = runTest {
        val id = accepted().id
        // Releasing before the trip returns the order so it can be accepted again. After IN_TRIP,
        // releasing is refused.
        repo.releaseOrder("t", id)
        repo.acceptOrder("t", id, "A001AA")
        repo.updateOrder("t", id, "IN_TRIP")
        assertEquals("После начала поездки отказаться нельзя", refusal { repo.releaseOrder("t", id) })
    }

    @Test
    fun noShowOnlyBeforeTrip() = runTest {
        // The no-show closes the first order, which is what allows a second accepted order to be
        // created.
        repo.markNoShow("t", accepted().id)
        val id = accepted().id
        repo.updateOrder("t", id, "IN_TRIP")
        assertEquals("После начала поездки так закрыть нельзя", refusal { repo.markNoShow("t", id) })
    }

    @Test
    fun closedOrderCannotBeCancelled() = runTest {
        val cancelled = order().id
        repo.cancelOrder("t", cancelled)
        assertEquals("Этот заказ уже закрыт", refusal { repo.cancelOrder("t", cancelled) })
        val completed = accepted().id
        repo.updateOrder("t", completed, "COMPLETED")
        // Cancelled and completed orders both count as closed.
        assertEquals("Этот заказ уже закрыт", refusal { repo.cancelOrder("t", completed) })
    }

    @Test
    fun savingTheProfileKeepsTheChosenRole() = runTest {
        repo.register("Анна", "+79210000001", "anna@mail.ru", "secret77", true, false, "", "")
        repo.setRole("t", UserRole.DRIVER, "A001AA")
        // Saving the profile must return the DRIVER role set just before, not the passenger role
        // given at registration.
        assertEquals(UserRole.DRIVER, repo.updateProfile("t", "Анна", "", "anna@mail.ru").role)
    }

    @Test
    fun driversSeeThePlansTheAdminSaved() = runTest {
        val plans = listOf(DriverPlans.fallback.first().copy(name = "Смена"))
        repo.adminSavePlans("t", plans)
        // The first element of the returned pair holds the plans.
        assertEquals(plans, repo.driverPlans("t").first)
    }

    @Test
    fun goingOnlineNeedsSubscription() = runTest {
        val online = refusal { repo.pingDriver("t", 67.36, 32.49, online = true) }
        assertEquals("Нужна подписка водителя. Оформите тариф, чтобы выйти на линию.", online)
        // Going offline needs no subscription and reports paid as false.
        assertFalse(repo.pingDriver("t", 67.36, 32.49, online = false).paid)
    }
}
