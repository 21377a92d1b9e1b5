/*
 * Demo-mode end-to-end tests. Each test starts a fresh activity, registers a passenger through the
 * screens and then walks one feature. It checks what is shown, what SessionStore saved or which
 * activity was started. All waits and clicks go through AppTest helpers. The map test reaches the
 * osmdroid MapView by walking the window's view tree.
 */
package ru.garreria.vizmi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Shadows.shadowOf
import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.ui.theme.pineNight

/** The jobs that DemoRepository serves (demo mode), one short test each. */
@RunWith(AndroidJUnit4::class)
class DemoJobsTest : AppTest(server = false) {

    @Test
    fun j1_firstLaunchAsksForPermissionsShowsIntroOnceAndTheMenuReopensIt() {
        // The same three permissions startBackend grants; they are denied here so the app has to
        // ask for them at launch.
        val wanted = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app).denyPermissions(*wanted)
        launch(skipIntro = false)
        // Compared as sets, so the order of the request does not matter; only the last request is
        // checked.
        scenario.onActivity { assertEquals(wanted.toSet(), shadowOf(it).lastRequestedPermission.requestedPermissions.toSet()) }
        click("Понятно")
        // Dismissing the intro must store the seen flag at once.
        assertTrue(store.introSeen())
        register("anna@mail.ru")
        await("Откуда")
        // Reopens the intro from the side menu; the heading awaited next confirms it came back.
        menu("\u041e \u0442\u043e\u043c, \u043a\u0430\u043a \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442")
        await("Как это работает")
    }

    @Test
    fun j5_passengerPlansARideFromHereAndOrdersIt() {
        // The fix is set before launch, so "Я здесь" has a position to use.
        locate(67.3658, 32.4981)
        launch()
        register("anna@mail.ru")
        tap("Я здесь")
        await("Полярные Зори")
        // A prefix is enough; the full name is then picked from the suggestions.
        type("Куда", "Канд")
        click("Кандалакша")
        await("мин по маршруту")
        // The first clear control is taken from onAllNodes, since tap would fail on several
        // matches; afterwards the route ETA must be gone.
        ui.onAllNodes(hasContentDescription("Очистить"))[0].performClick()
        settle()
        assertFalse(shown("мин по маршруту"))
        click("Универсал")
        click("Комфорт")
        // The stray letter is expected to be dropped: after ordering, the price shows as 350 ₽.
        type("Цена, ₽", "35o0")
        type("Пожелание водителю", "Два чемодана")
        click("Заказать")
        await("Ищем машину")
        assertTrue(shown("350 ₽"))
    }

    @Test
    fun j12_historyRidesAgain() {
        launch()
        register("anna@mail.ru")
        menu("\u0418\u0441\u0442\u043e\u0440\u0438\u044f")
        // Demo history already holds this trip; repeating it must put both points back into the
        // order form.
        await("Вокзал Полярные Зори")
        click("Повторить")
        await("Откуда")
        assertTrue(shown("ул. Курчатова"))
        assertTrue(shown("Вокзал Полярные Зори"))
    }

    @Test
    fun j13_profileSavesNameAndUploadsACroppedAvatar() {
        launch()
        register("anna@mail.ru")
        menu("\u041b\u0438\u0447\u043d\u0430\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f")
        // An 80×60 JPEG in the cache directory is what the picker returns.
        val photo = File(app.cacheDir, "face.jpg").apply {
            outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        click("Фото профиля")
        scenario.onActivity {
            // The photo click must have started an activity for result; its intent is answered
            // with the file Uri, as if a photo had been chosen.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        click("Готово")
        await("Фото профиля сохранено")
        click("OK")
        assertTrue(store.load().avatarUrl.isNotBlank())
        replace("Имя", "Анна Петрова")
        click("Сохранить")
        await("Профиль сохранён")
        assertEquals("Анна Петрова", store.load().name)
        // After signing out, only the password is typed before Войти, and the avatar URL must
        // survive into the new session.
        menu("\u0412\u044b\u0439\u0442\u0438")
        type("Пароль", PASSWORD)
        click("Войти")
        await("Откуда")
        assertTrue(store.load().avatarUrl.isNotBlank())
    }

    @Test
    fun j15_settingsAreStoredAndAppliedAtOnce() {
        launch()
        register("anna@mail.ru")
        tap("Настройки")
        click("Тёмная тема")
        click("Хвоя")
        click("Север вверху")
        // Each choice is saved as soon as it is clicked, before leaving settings.
        assertTrue(store.darkTheme())
        assertEquals(ColorPalette.PINE, store.palette())
        assertEquals(ru.garreria.vizmi.data.model.MapFollowMode.STATIC, store.mapFollow())
        // A Compose Color keeps an sRGB ARGB value in its top 32 bits, so shifting down gives the
        // same number as the window's status bar colour read as unsigned.
        scenario.onActivity { assertEquals(pineNight.value.toLong() ushr 32, it.window.statusBarColor.toLong() and 0xFFFFFFFFL) }
        click("Назад")
        menu("\u0412\u044b\u0439\u0442\u0438")
        await("Вход")
        // The sign-in screen keeps the dark PINE colour, so the theme outlives the session.
        scenario.onActivity { assertEquals(pineNight.value.toLong() ushr 32, it.window.statusBarColor.toLong() and 0xFFFFFFFFL) }
    }

    @Test
    fun j16_subscriptionPageShowsPlansAndOpensTheSite() {
        launch()
        register("anna@mail.ru")
        menu("Подписка")
        await("Неделя подработки")
        assertTrue(shown("Активной подписки нет."))
        click("Оформить на сайте")
        scenario.onActivity {
            // The site link must leave the app as a VIEW intent aimed at AppConfig.SUBSCRIBE_URL.
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(AppConfig.SUBSCRIBE_URL, intent.dataString)
        }
    }

    @Test
    fun j17_legalPageLeadsToASupportTicket() {
        launch()
        register("anna@mail.ru")
        menu("\u041f\u0440\u0430\u0432\u043e\u0432\u044b\u0435 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u044b")
        click("Написать в поддержку")
        type("Опишите вопрос", "Не приходит код")
        click("Отправить")
        await("Обращение отправлено")
    }

    @Test
    fun j19_demoUrlRunsOnTheDemoBackend() {
        launch()
        register("anna@mail.ru")
        await("ДЕМО")
        // Demo sessions carry tokens with this prefix.
        assertTrue(store.load().token.startsWith("demo-"))
    }

    @Test
    fun j22_mapShowsMeDriversPinsAndRouteAndZooms() {
        locate(67.3658, 32.4981)
        launch()
        register("anna@mail.ru")
        tap("Я здесь")
        type("Куда", "Канд")
        click("Кандалакша")
        await("мин по маршруту")
        // 4.5 s of app time lets the drivers and the route reach the map.
        settle(4_500)
        scenario.onActivity {
            val map = mapOf(it.window.decorView)
            val markers = map.overlays.filterIsInstance<Marker>()
            // Expected on the map: the user's own marker, start and finish pins, at least two
            // markers tagged as other drivers, and a route line.
            assertTrue(markers.any { m -> m.title == "Вы" })
            assertTrue(markers.any { m -> m.title == "Старт" } && markers.any { m -> m.title == "Финиш" })
            assertTrue(markers.count { m -> m.snippet == "other" } >= 2)
            assertTrue(map.overlays.any { o -> o is Polyline })
        }
        val zoom = mapView().zoomLevelDouble
        // The zoom-in button is found by its "+" description; a second of app time lets the zoom
        // finish.
        tap("+")
        settle(1_000)
        assertTrue(mapView().zoomLevelDouble > zoom)
    }

    private fun mapView(): MapView {
        // onActivity runs the block on the main thread before returning, so the lateinit is set by
        // the time it is read.
        lateinit var map: MapView
        scenario.onActivity { map = mapOf(it.window.decorView) }
        return map
    }

    /**
     * Depth-first search for the first MapView. A subtree without one throws, and runCatching
     * turns that into null so the search moves on. If no child holds a map, firstNotNullOf throws
     * to the caller. As a member, this mapOf is chosen over the standard one for a View argument.
     */
    private fun mapOf(v: View): MapView = when (v) {
        is MapView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOf { runCatching { mapOf(v.getChildAt(it)) }.getOrNull() }
        else -> error("no map")
    }
}
