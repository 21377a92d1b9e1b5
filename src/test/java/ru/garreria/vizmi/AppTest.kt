/*
 * Base for end-to-end UI tests. Before each test it resets the view-model factory, starts the stub
 * and grants location and notification permissions. The test then drives the real activity through
 * helpers that find controls by visible text or content description and always wait before acting.
 * A test may call locate before launch, then launches once, and every helper ends with settle so
 * the next step sees its result. Teardown closes the activity, stops the stub and clears both URL
 * properties.
 */
package ru.garreria.vizmi

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import ru.garreria.vizmi.data.local.SessionStore
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.repo.HttpRepository
import ru.garreria.vizmi.stub.VizmiStubServer

/**
 * Runs the app as a user does: MainActivity (with VizmiApp) under Robolectric, on DemoRepository
 * ([server] false) or on HttpRepository against the API stub. The stub also serves the road router
 * in both modes. Time moves only when a step lets it ([settle]), so the view model's delays and
 * polls run as they would on a device.
 */
abstract class AppTest(private val server: Boolean) {
    /**
     * An empty rule: it attaches to whatever activity ActivityScenario starts in launch rather
     * than creating one.
     */
    @get:Rule
    val ui = createEmptyComposeRule()

    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use makes a new SessionStore over the current Application.
     */
    protected val store get() = SessionStore(app)
    protected lateinit var stub: VizmiStubServer
    /**
     * Assigned only by launch; stopBackend checks isInitialized because a test may fail or finish
     * before launching.
     */
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startBackend() {
        // Robolectric gives each test a new Application, but lifecycle keeps the first one in a
        // static factory (a device has one per process); without this the view model would read
        // the previous test's preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // The stub is built with ADMIN, the same value grant later unlocks with.
        stub = VizmiStubServer(ADMIN).start()
        // The API base decides the mode: the stub's URL for server tests, a fixed demo address
        // otherwise. Routing always points at the stub.
        System.setProperty("vizmi.api.base", if (server) stub.baseUrl else "https://demo.example.com/")
        System.setProperty("vizmi.osrm.base", stub.baseUrl)
        // Granted up front so the app never stops at a permission prompt; j1 in DemoJobsTest
        // denies them again to check the request.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    @After
    fun stopBackend() {
        if (::scenario.isInitialized) scenario.close()
        stub.stop()
        // System properties are process-wide, so they are cleared before the next test.
        System.clearProperty("vizmi.api.base")
        System.clearProperty("vizmi.osrm.base")
    }

    /** A GPS fix the device already has when the app starts. */
    protected fun locate(lat: Double, lng: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                // Location carries both a wall-clock time and an elapsed-realtime time, so both
                // are set to now.
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }

    protected fun launch(skipIntro: Boolean = true) {
        // Written before the activity starts so the first screen is not the intro; j1 passes false
        // to see it.
        if (skipIntro) store.saveIntroSeen(true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
    }

    /** Lets [ms] of app time pass in small steps, with real time for the network between them. */
    protected fun settle(ms: Long = 300) {
        var left = ms
        // Runs at least once. Each pass moves the paused main looper by up to 100 ms, waits for
        // Compose, then sleeps 5 ms of real time so network threads can run. ms = 250 makes passes
        // of 100, 100 and 50, and ms = 0 still runs one pass of 0 ms.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            ui.waitForIdle()
            Thread.sleep(5)
            left -= 100
        } while (left > 0)
    }

    /** Waits (moving app time on) until [text] is on screen. */
    protected fun await(text: String, timeoutMs: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMs
        // Matches part of any node's text, so "мин по маршруту" finds a longer ETA line.
        while (ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
            // On timeout the failure message lists every visible text, showing where the app
            // stopped.
            check(System.currentTimeMillis() < end) { "not shown: $text; on screen: " + texts() }
            settle(100)
        }
    }

    /**
     * Collects the text of every node that has some, flattened into one list for failure messages.
     */
    protected fun texts() = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    protected fun shown(text: String) =
        ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The first node showing [text], scrolled into view where it sits in a scrolling column. */
    protected fun node(text: String) = ui.onAllNodes(hasText(text))[0].also { runCatching { it.performScrollTo() } }

    protected fun click(text: String) {
        await(text)
        // node needs the whole text of a node, unlike await's substring match, so click must be
        // given a full label; the first of several matches is used.
        node(text).performClick()
        settle()
    }

    /** Clicks an icon button or item found by its content description. */
    protected fun tap(description: String) {
        val end = System.currentTimeMillis() + 15_000
        // The same wait as await, but by content description.
        while (ui.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "no control: $description; on screen: " + texts() }
            settle(100)
        }
        // onNodeWithContentDescription insists on exactly one match, so tap fails when a
        // description appears twice; DemoJobsTest clicks the first "Очистить" through onAllNodes
        // instead.
        ui.onNodeWithContentDescription(description).performClick()
        settle()
    }

    protected fun type(label: String, text: String) {
        await(label)
        // performTextInput adds to what the field already holds; replace clears the field first.
        node(label).performTextInput(text)
        settle()
    }

    protected fun replace(label: String, text: String) {
        await(label)
        node(label).performTextClearance()
        node(label).performTextInput(text)
        settle()
    }

    /** Opens the side menu and picks [item]. */
    protected fun menu(item: String) {
        tap("Меню")
        click(item)
    }

    /** Registers, verifies and signs in through the screens; on the stub the code is read from it. */
    protected fun register(email: String, passenger: Boolean = true, driver: Boolean = false, plate: String = "") {
        // passenger and driver are independent, so both can be true; the plate field is filled
        // only when a plate is given.
        click("Регистрация")
        if (passenger) click("Я пассажир")
        if (driver) click("Я водитель")
        type("Имя", "Анна")
        type("Телефон", "+79210000001")
        type("Почта", email)
        type("Пароль", PASSWORD)
        if (plate.isNotBlank()) type("Госномер", plate)
        click("Зарегистрироваться")
        await("Код из письма")
        // Demo mode accepts a fixed code. On the stub the code is read back from it, and !! fails
        // the test if none was issued.
        type("Код из письма", if (server) stub.codeFor(email)!! else "1234")
        click("Подтвердить")
    }

    /** Another device: a user that exists on the stub, signed in through HttpRepository. */
    protected fun stubUser(email: String, driver: Boolean): Session = runBlocking {
        // Runs outside the app and blocks the test thread; the Session returned is whatever
        // setRole gives back, and a driver gets a fixed plate.
        val repo = HttpRepository()
        repo.register(if (driver) "Олег" else "Анна", "+79210000002", email, PASSWORD, !driver, driver)
        repo.verifyEmail(email, stub.codeFor(email)!!)
        val session = repo.login(email, PASSWORD)
        if (driver) repo.setRole(session.token, ru.garreria.vizmi.data.model.UserRole.DRIVER, "А777АА51")
        else repo.setRole(session.token, ru.garreria.vizmi.data.model.UserRole.PASSENGER)
    }

    /** The admin's grant of a plan to [userId], as the admin panel does it. */
    protected fun grant(adminToken: String, userId: Long, plan: String = "week") = runBlocking {
        val repo = HttpRepository()
        // Unlocks with ADMIN, which matches the value the stub was started with, before granting
        // the plan ("week" by default).
        repo.adminUnlock(adminToken, ADMIN)
        repo.adminUserSub(adminToken, userId, plan)
    }

    companion object {
        const val ADMIN = "admin-secret"
        /**
         * Used by register, stubUser and later sign-ins, so one password logs in every test user.
         */
        const val PASSWORD = "secret77"
    }
}
