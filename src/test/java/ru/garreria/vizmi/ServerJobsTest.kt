/*
 * Drives the real app through user journeys against the API stub. The AppTest helpers act for the
 * user on screen, and a separate HttpRepository acts for the other party, playing a second device
 * or reading server state directly. After an action from the other side, the screen has to pick up
 * the change on its own, so the tests wait with await or settle before checking. Notifications are
 * read from Robolectric's shadow NotificationManager. The role and session the app saved are
 * checked through store.
 */
package ru.garreria.vizmi

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import ru.garreria.vizmi.data.model.GeoPointDto
import ru.garreria.vizmi.data.model.OrderPrefs
import ru.garreria.vizmi.data.model.OrderStatus
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.model.UserRole
import ru.garreria.vizmi.data.repo.HttpRepository

/** The jobs run against the API stub through HttpRepository (server mode), one short test each. */
@RunWith(AndroidJUnit4::class)
class ServerJobsTest : AppTest(server = true) {
    /**
     * This client is independent of the app's own. It acts with other users' tokens or with the
     * token read from store.
     */
    private val repo = HttpRepository()

    @Test
    fun j2_registerVerifyAndStaySignedIn() {
        launch()
        register("anna@mail.ru")
        await("Откуда")
        assertEquals(UserRole.PASSENGER, store.load().role)
        // Closing and relaunching proves the saved session survives. The second await fails if the
        // sign-in was lost.
        scenario.close()
        launch()
        await("Откуда")
    }

    @Test
    fun j3_loginLogoutKeepsEmailAndADeadSessionBouncesToLogin() {
        stubUser("anna@mail.ru", driver = false)
        launch()
        type("Почта", "anna@mail.ru")
        type("Пароль", PASSWORD)
        click("Войти")
        await("Откуда")
        menu("\u0412\u044b\u0439\u0442\u0438")
        await("Вход")
        assertTrue(shown("anna@mail.ru"))
        // Logging out empties the stored token while the email stays on the login screen.
        assertEquals("", store.load().token)

        type("Пароль", PASSWORD)
        click("Войти")
        await("Откуда")
        // The account is deleted from outside, which leaves the app holding a dead token. The app
        // must notice this on its own and bounce to login.
        runBlocking { repo.deleteAccount(store.load().token, PASSWORD) }
        await("Сессия устарела")
        assertTrue(shown("Вход"))
    }

    @Test
    fun j4_chooseRoleAsksForThePlateThenSwitchesFromTheMenu() {
        val driver = onlineDriver("oleg@mail.ru")
        locate(67.3658, 32.4981)
        launch()
        register("anna@mail.ru", passenger = true, driver = true)
        click("Водитель")
        await("Госномер машины")
        // Backing out once and choosing the role again exercises the way back from the plate form
        // before it has been filled.
        click("Назад")
        click("Водитель")
        type("Госномер", "А123ВС51")
        click("Сохранить и продолжить")
        await("Не на линии")
        assertEquals(UserRole.DRIVER, store.load().role)
        menu("\u0412\u044b\u0431\u043e\u0440 \u0440\u043e\u043b\u0438")
        click("Пассажир")
        await("Откуда")
        assertEquals(UserRole.PASSENGER, store.load().role)
        orderFromUi()
        // The other driver accepts the order just placed, so the order is still open while the
        // user switches to the driver role.
        driverRuns(driver, OrderStatus.ACCEPTED)
        await("Водитель едет к вам")
        menu("\u0412\u044b\u0431\u043e\u0440 \u0440\u043e\u043b\u0438")
        click("Водитель")
        await("Не на линии")
        // Gives the app time to post any notice. No notice about a passenger cancelling may appear
        // after the role switch.
        settle(8_000)
        assertFalse(notified("Пассажир отменил"))
    }

    @Test
    fun j6_passengerFollowsTheOrderWritesCallsAndCancels() {
        val driver = onlineDriver("oleg@mail.ru")
        locate(67.3658, 32.4981)
        launch()
        register("anna@mail.ru")
        await("Откуда")
        var marker: Marker? = null
        // Nearby drivers show up after the screen does, so this polls up to 30 times at 500 ms
        // each (15 s in total) for the marker whose snippet is "other".
        for (i in 1..30) {
            if (marker != null) break
            settle(500)
            scenario.onActivity { marker = mapIn(it.window.decorView).overlays.filterIsInstance<Marker>().firstOrNull { m -> m.snippet == "other" } }
        }
        // Calls the marker's own tap listener, read by reflection, passing the map that holds the
        // marker. The marker!! fails the test if polling found no marker.
        scenario.onActivity { clickListener(marker!!).onMarkerClick(marker, mapIn(it.window.decorView)) }
        await("Подъедет за")
        click("Закрыть")

        orderFromUi()
        // The other device accepts the only pending order directly through the repo, using its
        // plate. The screen must then show that plate.
        runBlocking { repo.acceptOrder(driver.token, repo.pendingOrders(driver.token).single().id, driver.plate) }
        await("Водитель едет к вам")
        assertTrue(shown("А777АА51"))
        type("Сообщение", "Выхожу")
        click("Отправить")
        await("Водитель увидит сообщение")
        assertTrue(shown("Выхожу"))
        click("OK")
        click("Попросить звонок")
        await("Номер отправили второй стороне")
        click("OK")
        click("Отменить заказ")
        click("Да, отменить")
        await("Заказ отменён")
        // After this single cancellation, the count must read one in total and one today.
        assertTrue(shown("отмен: 1, сегодня 1"))
        // Waits 12 s so that any late closing notice would have been posted. None may appear after
        // the passenger's own cancel.
        settle(12_000)
        assertFalse(notified("Заказ закрыт"))
    }

    @Test
    fun j7_passengerRatesTheFinishedTrip() {
        val driver = onlineDriver("oleg@mail.ru")
        locate(67.3658, 32.4981)
        launch()
        register("anna@mail.ru")
        orderFromUi()
        // driverRuns accepts the order and moves it through each status up to COMPLETED. It
        // returns the order id, which is used to find the rated trip.
        val id = driverRuns(driver, OrderStatus.COMPLETED)
        await("Как прошла поездка?")
        tap("Общая оценка 5")
        tap("Чистота 4")
        click("Оценить")
        await("Спасибо за оценку")
        // single fails if the trip appears in the history zero times or more than once.
        val rated = runBlocking { repo.tripHistory(store.load().token) }.single { it.id == id }
        assertEquals(5, rated.ratingOverall)
    }

    @Test
    fun j8_goingOnlineNeedsASubscriptionThenWorksAfterTheGrant() {
        launch()
        register("oleg@mail.ru", passenger = false, driver = true, plate = "А123ВС51")
        await("Не на линии")
        // Without a subscription, the toggle opens the subscription page instead of putting the
        // driver online.
        switch()
        await("Подписка VizMi")
        assertTrue(shown("Активной подписки нет."))
        click("Закрыть")
        grantAndGoOnline()
        assertTrue(store.load().driverSubActive())
    }

    @Test
    fun j9_driverIsAlertedOfANewOrderPreviewsItsRouteAcceptsAndReleasesIt() {
        val order = driverOnlineWithOrder()
        // The pending order is found on screen by its destination name.
        await("Кандалакша")
        assertTrue(notified("Новая заявка"))
        click("Кандалакша")
        click("Маршрут в навигаторе — в следующем релизе")
        await("мин по заявке")
        click("Принять")
        await("Едете к пассажиру")
        // Accepting on screen must be visible through the passenger's repo as ACCEPTED.
        assertEquals(OrderStatus.ACCEPTED, runBlocking { repo.myActiveOrder(order.first.token) }!!.status)
        await("мин до")
        click("Отказаться")
        // Two nodes now carry the refuse text. The last matching node is clicked to confirm.
        ui.onAllNodes(hasText("Отказаться")).onLast().performClick()
        await("Заявка снова в поиске")
        assertFalse(shown("мин до"))
    }

    @Test
    fun j10_driverRunsTheTripAndSeesTheCallRequest() {
        val (passenger, id) = driverOnlineWithOrder()
        // Accepts through the repo with the app's own token, so the screen must show a change it
        // did not make itself.
        runBlocking { repo.acceptOrder(store.load().token, id, "А123ВС51") }
        click("Я на месте")
        await("Вы на месте")
        runBlocking { repo.requestCall(passenger.token, id, null, true) }
        await("Пассажир просит перезвонить")
        click("Понятно")
        assertFalse(shown("Пассажир просит перезвонить"))
        click("Поехали")
        await("В пути")
        click("Завершить поездку")
        click("Завершить")
        await("Оцените пассажира")
        assertEquals(OrderStatus.COMPLETED, runBlocking { repo.tripHistory(passenger.token) }.single().status)
        settle(8_000)
        assertFalse(notified("Пассажир отменил"))
    }

    @Test
    fun j11_driverRatesThePassenger() {
        val (passenger, id) = driverOnlineWithOrder()
        val me = store.load()
        runBlocking {
            repo.acceptOrder(me.token, id, me.plate)
            // Makes one updateOrder call per status, in order, ending at COMPLETED.
            listOf("ARRIVED", "IN_TRIP", "COMPLETED").forEach { repo.updateOrder(me.token, id, it) }
        }
        await("Оцените пассажира")
        tap("Анна 4")
        click("Оценить")
        await("Оценка сохранена")
        // Once the rating is saved, no unrated passenger is left for this driver.
        assertNull(runBlocking { repo.unratedPassenger(me.token) })
        assertEquals(4, runBlocking { repo.tripHistory(passenger.token) }.single().passengerRating)
    }

    @Test
    fun j14_carProfileSavesTheCarAndItsPhoto() {
        launch()
        register("oleg@mail.ru", passenger = false, driver = true, plate = "А123ВС51")
        menu("А123ВС51")
        replace("Машина: марка, цвет", "Белая Kia Rio")
        click("Универсал")
        click("5 мест")
        click("1 кресл.")
        click("Комфорт")
        pickPhoto("Фото машины")
        await("Фото машины сохранено")
        click("OK")
        click("Сохранить")
        await("Профиль машины сохранён")
        // Logging in again reads the car profile back from the server, not from the app's store.
        val car = runBlocking { repo.login("oleg@mail.ru", PASSWORD) }
        assertEquals(listOf("Белая Kia Rio", "wagon", "comfort"), listOf(car.carDescription, car.carBody, car.carClass))
        assertEquals(5 to 1, car.carSeats to car.carChildSeats)
        // The uploaded photo comes back as a server path under photos/.
        assertTrue(car.carPhotoUrl.startsWith("photos/"))
    }

    @Test
    fun j18_adminPanelGrantsAPlanAndSavesPlans() {
        launch()
        register("anna@mail.ru")
        // The driver is created while the app is already running. The admin list must still show
        // them.
        val driver = stubUser("oleg@mail.ru", driver = true)
        tap("Настройки")
        type("Код администратора", ADMIN)
        click("Открыть")
        await("Админка")
        await("oleg@mail.ru")
        click("+неделя")
        await("Тариф выдан")
        click("OK")
        // Granting from the panel makes the driver's subscription active on the server.
        assertTrue(runBlocking { repo.login("oleg@mail.ru", PASSWORD) }.driverSubActive())
        click("Тарифы")
        replace("Название", "Смена")
        click("Сохранить тарифы")
        await("Тарифы сохранены")
        // driverPlans returns a pair whose first element is the plan list. The renamed plan must
        // be the first entry.
        assertEquals("Смена", runBlocking { repo.driverPlans(driver.token) }.first.first().name)
    }

    @Test
    fun j21_passengerIsAlertedWhenTheCarArrives() {
        val driver = onlineDriver("oleg@mail.ru")
        locate(67.3658, 32.4981)
        launch()
        register("anna@mail.ru")
        orderFromUi()
        driverRuns(driver, OrderStatus.ACCEPTED)
        await("Водитель едет к вам")
        // Arrival is set from the other device. The app must show it and post a notification with
        // the same title.
        runBlocking { repo.updateOrder(driver.token, repo.myActiveOrder(driver.token)!!.id, "ARRIVED") }
        await("Машина прибыла")
        assertTrue(notified("Машина прибыла"))
    }

    /** A driver on another device: registered, granted a week and online. */
    private fun onlineDriver(email: String): Session {
        val d = stubUser(email, driver = true)
        grant(d.token, d.userId)
        // The grant comes first because going online is refused without a subscription.
        runBlocking { repo.pingDriver(d.token, 67.3690, 32.5010, true) }
        return d
    }

    /** The passenger on screen orders a ride from here to Кандалакша. */
    private fun orderFromUi() {
        tap("Я здесь")
        type("Куда", "Канд")
        click("Кандалакша")
        click("Заказать")
        await("Ищем машину")
        click("OK")
    }

    /** The other device's driver takes the only pending order and moves it up to [to]. */
    private fun driverRuns(d: Session, to: OrderStatus): Long = runBlocking {
        val id = repo.pendingOrders(d.token).single().id
        repo.acceptOrder(d.token, id, d.plate)
        // Walks every status after ACCEPTED up to and including to, in enum declaration order. For
        // example, to = ACCEPTED makes no update calls, and to = COMPLETED updates through every
        // status in between.
        OrderStatus.entries.filter { it > OrderStatus.ACCEPTED && it <= to }.forEach { repo.updateOrder(d.token, id, it.name) }
        id
    }

    /** The driver on screen, granted and online; then a passenger on another device orders. */
    private fun driverOnlineWithOrder(): Pair<Session, Long> {
        launch()
        register("oleg@mail.ru", passenger = false, driver = true, plate = "А123ВС51")
        await("Не на линии")
        grantAndGoOnline()
        // Lets the driver's online state settle before the order is placed, so the new-order alert
        // arrives while the driver is online.
        settle(3_000)
        val p = stubUser("anna@mail.ru", driver = false)
        val order = runBlocking {
            repo.createOrder(
                p.token,
                GeoPointDto(67.3658, 32.4981, "Полярные Зори"),
                GeoPointDto(67.1569, 32.4122, "Кандалакша"),
                "Желаемая цена: 900 ₽",
                OrderPrefs(fare = 900),
            )
        }
        // Returns the passenger's session together with the new order's id.
        return p to order.id
    }

    /** The admin grants the driver on screen a week; the subscription page shows it, then online. */
    private fun grantAndGoOnline() {
        val me = store.load()
        // The grant is made before the subscription page opens, so the page must already show it
        // as issued.
        grant(me.token, me.userId)
        click("Нет подписки")
        await("Выдано")
        click("Закрыть")
        switch()
        await("На линии")
    }

    private fun switch() {
        // Clicks the first toggleable node on screen, which these tests use as the online switch.
        ui.onAllNodes(isToggleable())[0].performClick()
        settle()
    }

    private fun pickPhoto(row: String) {
        // Writes an 80×60 JPEG into the cache so the picker result points at a real file.
        val photo = File(app.cacheDir, "car.jpg").apply {
            outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        click(row)
        scenario.onActivity {
            // Robolectric records the picker launch instead of running it. The test answers that
            // launch with RESULT_OK and the file's Uri.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        click("Готово")
    }

    /**
     * Looks through all posted notifications for one whose title extra equals title.
     */
    private fun notified(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /**
     * Depth-first search for the first MapView. A branch with no map throws, runCatching turns
     * that into null, and firstNotNullOf throws if no child holds a map.
     */
    private fun mapIn(v: View): MapView = when (v) {
        is MapView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOf { runCatching { mapIn(v.getChildAt(it)) }.getOrNull() }
        else -> error("no map")
    }

    /** The marker's tap handler, as osmdroid calls it when the marker is hit. */
    private fun clickListener(m: Marker) = Marker::class.java.getDeclaredField("mOnMarkerClickListener")
        .apply { isAccessible = true }.get(m) as Marker.OnMarkerClickListener
}
