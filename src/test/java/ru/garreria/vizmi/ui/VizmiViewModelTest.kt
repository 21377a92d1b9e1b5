/*
 * Tests VizmiViewModel's own checks and state changes, using a real HttpRepository against a
 * MockWebServer whose dispatcher logs every action and returns canned bodies. A session saved in
 * SessionStore before the view model is built makes it start signed in. The tests move
 * Robolectric's main looper on with settle or settleUntil and then read vm.state.value. The
 * actions log shows which requests were or were not sent.
 */
package ru.garreria.vizmi.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.garreria.vizmi.data.local.SessionStore
import ru.garreria.vizmi.data.model.AlertWhen
import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.model.UserRole

/** The view model's own rules, on HttpRepository against a scripted server. */
@RunWith(AndroidJUnit4::class)
class VizmiViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * The server's own threads add to this list while the test thread reads it, hence the
     * synchronized add.
     */
    private val actions = mutableListOf<String>()
    /**
     * While set, every request gets the 401 session-dead answer.
     */
    private var dead = false

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val action = request.requestUrl!!.queryParameter("action")!!
                synchronized(actions) { actions += action }
                if (dead) return MockResponse().setResponseCode(401).setBody("""{"ok":false,"error":"Сессия недействительна"}""")
                // Any action not listed gets a bare ok. driver_plans carries one week plan and an
                // empty subscription, which the subscription test relies on.
                return MockResponse().setBody(
                    when (action) {
                        "pending_orders" -> """{"ok":true,"orders":[]}"""
                        "nearby_drivers" -> """{"ok":true,"drivers":[]}"""
                        "driver_plans" -> """{"ok":true,"plans":[{"id":"week","name":"Неделя","hours":168}],"subscription":{}}"""
                        else -> """{"ok":true}"""
                    },
                )
            }
        }
        server.start()
        System.setProperty("vizmi.api.base", server.url("/").toString())
    }

    @After
    fun stop() {
        System.clearProperty("vizmi.api.base")
        server.shutdown()
    }

    private fun signedIn(role: UserRole, plate: String = "") = SessionStore(app).save(
        Session(userId = 7, token = "t7", name = "Олег", email = "oleg@mail.ru", role = role, plate = plate, canDriver = true),
    )

    /**
     * Each step moves app time on by 100 ms and sleeps 10 ms of real time so network threads can
     * deliver. settle(1000) is ten steps, settle(200) two.
     */
    private fun settle(ms: Long = 1_000) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }

    /** Moves app time on until [done] holds: an action may wait for the poll in flight. */
    private fun settleUntil(done: () -> Boolean) {
        // The wait is bounded by fifteen seconds of wall-clock time, not app time.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            settle(100)
        }
    }

    @Test
    fun loginAndRegisterRefuseBadInputBeforeAnyRequest() {
        val vm = VizmiViewModel(app)
        vm.onEmail("oleg")
        vm.onPassword("secret77")
        vm.login()
        settle()
        // The e-mail has no @, and the refusal message is compared exactly.
        assertEquals("\u041f\u043e\u0447\u0442\u0430", vm.state.value.message)
        vm.onEmail("oleg@mail.ru")
        vm.onName("Олег")
        vm.onPhone("+79210000001")
        vm.register()
        settle()
        assertEquals("Отметь хотя бы одну роль", vm.state.value.message)
        vm.onWantDriver(true)
        vm.onPassword("12345")
        vm.register()
        settle()
        assertEquals("Пароль от 6 символов", vm.state.value.message)
        // None of the three refusals sent a request.
        assertTrue(actions.isEmpty())
    }

    @Test
    fun aDriverWithoutAPlateIsAskedForOne() {
        signedIn(UserRole.NONE)
        val vm = VizmiViewModel(app)
        vm.chooseRole(UserRole.DRIVER)
        settle()
        // Choosing DRIVER with an empty plate must ask for a plate instead of sending set_role.
        assertTrue(vm.state.value.needDriverPlate)
        assertFalse("set_role" in actions)
    }

    @Test
    fun goingOnlineWithoutASubscriptionIsRefusedAndOpensTheSubscriptionPage() {
        signedIn(UserRole.DRIVER, plate = "А777АА51")
        val vm = VizmiViewModel(app)
        vm.setOnline(true)
        // The refusal message and the plan list arrive at different moments, so the test waits
        // until both are there.
        settleUntil { vm.state.value.message != null && vm.state.value.driverPlans.isNotEmpty() }
        val s = vm.state.value
        assertFalse(s.driverOnline)
        assertTrue(s.showSubscribe)
        assertTrue(s.message!!.contains("подписк"))
        assertEquals("Неделя", s.driverPlans.single().name)
        // The refusal must happen without any ping_driver request.
        assertFalse("ping_driver" in actions)
    }

    @Test
    fun aDeadSessionBouncesToLoginKeepingTheEmail() {
        signedIn(UserRole.PASSENGER)
        // This is set before the view model exists, so its very first request already meets the
        // 401.
        dead = true
        val vm = VizmiViewModel(app)
        settle()
        val s = vm.state.value
        assertTrue(s.loginMode && s.session.token.isBlank())
        assertEquals("oleg@mail.ru", s.emailInput)
        // The stored session must be wiped too, not only the one on screen.
        assertEquals("", SessionStore(app).load().token)
    }

    @Test
    fun typedAddressesPinOnlyPrecisePlacesAfterThePause() {
        signedIn(UserRole.PASSENGER)
        val vm = VizmiViewModel(app)
        vm.onTo("Вокзал Канд")
        // A partial name after only 200 ms of app time must not be pinned.
        settle(200)
        assertEquals(null, vm.state.value.selectedToId)
        vm.onTo("Вокзал Кандалакша")
        settle(600)
        // The full station name, after 600 ms, must pin place 5.
        assertEquals(5L, vm.state.value.selectedToId)
        vm.onFrom("Полярные Зори")
        settle(600)
        // A bare town name must stay unpinned even after the pause.
        assertEquals(null, vm.state.value.selectedFromId)
    }

    @Test
    fun theFareFieldKeepsDigitsOnly() {
        val vm = VizmiViewModel(app)
        vm.onWantFare("3a5 0 ₽")
        assertEquals(350, vm.state.value.wantFare)
        vm.onWantFare("1234567")
        // Seven digits must keep the first five, 12345, rather than be clamped to some maximum.
        assertEquals(12345, vm.state.value.wantFare)
    }

    @Test
    fun settingsAreStoredAndReadBack() {
        VizmiViewModel(app).apply {
            setPalette(ColorPalette.GO)
            setMapFollow(MapFollowMode.STATIC)
            setAlertWhen(AlertWhen.OFF)
            setShowSpeed(false)
            setDarkTheme(true)
        }
        // A second view model must read back what the first one stored.
        val s = VizmiViewModel(app).state.value
        assertEquals(listOf(ColorPalette.GO, MapFollowMode.STATIC, AlertWhen.OFF), listOf(s.palette, s.mapFollow, s.alertWhen))
        assertFalse(s.showSpeed)
        assertTrue(s.darkTheme)
    }
}
