/*
 * Checks how HttpRepository parses lenient server JSON and how it reports failures. The replies
 * come from a MockWebServer that answers queued replies one per request, in order. Each test
 * points the vizmi.api.base property at that server before any call and clears it afterwards.
 */
package ru.garreria.vizmi.data.repo

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

// Robolectric: VizmiLog (android.util.Log) runs on the pending_orders path.
@RunWith(AndroidJUnit4::class)
class HttpRepositoryTest {
    private val server = MockWebServer()
    private val repo = HttpRepository()

    @Before
    fun start() {
        server.start()
        // The server's URL is set per test because the server is started anew for each one.
        System.setProperty("vizmi.api.base", server.url("/").toString())
    }

    @After
    fun stop() {
        System.clearProperty("vizmi.api.base")
        server.shutdown()
    }

    private fun reply(body: String, code: Int = 200) {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    }

    @Test
    fun flagsParseFromBooleanNumberOrString(): Unit = runBlocking {
        // true, 2, "1" and "TRUE" read as online; 0 and "yes" do not.
        val drivers = listOf("true", "2", "\"1\"", "\"TRUE\"", "0", "\"yes\"")
            .mapIndexed { i, v -> """{"user_id":$i,"name":"d","lat":0,"lng":0,"online":$v}""" }
        reply("""{"ok":true,"drivers":[${drivers.joinToString(",")}]}""")
        val online = repo.nearbyDrivers("t", 0.0, 0.0).map { it.online }
        assertEquals(listOf(true, true, true, true, false, false), online)
    }

    @Test
    fun epochInSecondsOrMillisBecomesMillis(): Unit = runBlocking {
        // The seconds value gains three zeros, while the milliseconds value is kept as it is.
        val users = listOf("1700000000", "1700000000123").map { """{"driver_paid_until_unix":$it}""" }
        reply("""{"ok":true,"users":[${users.joinToString(",")}]}""")
        val until = repo.adminUsers("t").users.map { it.paidUntilMs }
        assertEquals(listOf(1_700_000_000_000L, 1_700_000_000_123L), until)
    }

    @Test
    fun fareDigitsAreReadFromText(): Unit = runBlocking {
        // Digits are read out of the text, with spaces and the currency sign dropped, so "1 200"
        // becomes 1200. A fare field fills wantFare when want_fare is absent.
        reply("""{"ok":true,"orders":[{"id":1,"want_fare":"1 200"},{"id":2,"fare":"900 ₽"}]}""")
        assertEquals(listOf(1200, 900), repo.tripHistory("t").map { it.wantFare })
    }

    @Test
    fun badOrderIsDroppedFromPendingButFailsHistory(): Unit = runBlocking {
        val orders = """{"ok":true,"orders":[{"id":1},{"status":"PENDING"}]}"""
        // The reply is queued twice because each call consumes one reply.
        reply(orders)
        reply(orders)
        // pendingOrders drops the order that has no id, whereas tripHistory throws on the same
        // data.
        assertEquals(listOf(1L), repo.pendingOrders("t").map { it.id })
        assertThrows(Exception::class.java) { runBlocking { repo.tripHistory("t") } }
    }

    @Test
    fun registerSendsThePlate(): Unit = runBlocking {
        reply("""{"ok":true,"needs_verify":true,"email":"oleg@mail.ru"}""")
        repo.register("Олег", "+79210000002", "oleg@mail.ru", "secret77", false, true, "А123ВС51")
        // takeRequest returns the one request sent, and its JSON body must carry the plate.
        assertTrue(server.takeRequest().body.readUtf8().contains("\"plate\":\"А123ВС51\""))
    }

    @Test
    fun errorReplyGivesServerText() {
        reply("""{"ok":false,"error":"Неверный пароль"}""", code = 400)
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { repo.login("a", "b") } }
        // On an error reply, the server's error text becomes the exception message.
        assertEquals("Неверный пароль", e.message)
    }

    @Test
    fun replyWithoutOkTrueFails() {
        reply("""{"token":"t","user":{"id":1,"name":"A","role":"PASSENGER"}}""")
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { repo.login("a", "b") } }
        // A reply without ok true is still a failure, even with status 200, and it carries a
        // generic message.
        assertEquals("Ошибка API", e.message)
    }
}
