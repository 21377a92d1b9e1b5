/*
 * Checks that SessionStore persists a session through SharedPreferences. It also checks that clear
 * drops the session but keeps the appearance settings, and that stored enum names the code doesn't
 * know read back as defaults.
 */
package ru.garreria.vizmi.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.garreria.vizmi.data.model.AlertHow
import ru.garreria.vizmi.data.model.AlertWhen
import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.model.UserRole

@RunWith(AndroidJUnit4::class)
class SessionStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SessionStore(context)

    @Test
    fun sessionRoundTrips() {
        val session = Session(
            userId = 7, token = "tok", name = "Ира", phone = "+79001234567", role = UserRole.DRIVER,
            plate = "А001АА", canPassenger = true, canDriver = true, email = "ira@mail.ru",
            carDescription = "Белая Kia", carBody = "wagon", carSeats = 6, carChildSeats = 2,
            carClass = "business", avatarUrl = "a.jpg", carPhotoUrl = "c.jpg", driverPaid = true,
            driverPlan = "week", driverPaidUntilMs = 1_700_000_000_000, subRequired = false,
            debugEnded = true, subSource = "paid",
        )
        store.save(session)
        // A fresh store on the same context must read back a session equal to the saved one. This
        // shows the values are persisted rather than held only by this instance.
        assertEquals(session, SessionStore(context).load())
    }

    @Test
    fun clearKeepsSettings() {
        store.saveDarkTheme(true)
        store.savePalette(ColorPalette.KIWI)
        store.save(Session(userId = 7, token = "tok", role = UserRole.DRIVER))
        store.clear()
        // After clear, the stored session equals a default Session().
        assertEquals(Session(), store.load())
        assertTrue(store.darkTheme())
        assertEquals(ColorPalette.KIWI, store.palette())
    }

    @Test
    fun unknownStoredNamesFallBack() {
        // Writes names that no enum has straight into the store's own preferences file. commit is
        // used so the values are written before the reads below.
        context.getSharedPreferences("vizmi_session", Context.MODE_PRIVATE).edit()
            .putString("role", "ADMIN")
            .putString("palette", "PINK")
            .putString("mapFollow", "SPIN")
            .putString("alertWhen", "NEVER")
            .putString("alertHow", "LOUD")
            .commit()
        // Each unknown name falls back to its own default instead of failing: role to NONE,
        // palette to TAXI, map follow to ROTATE, alert timing to ONLINE and alert style to
        // SOUND_AND_PUSH.
        assertEquals(UserRole.NONE, store.load().role)
        assertEquals(ColorPalette.TAXI, store.palette())
        assertEquals(MapFollowMode.ROTATE, store.mapFollow())
        assertEquals(AlertWhen.ONLINE, store.alertWhen())
        assertEquals(AlertHow.SOUND_AND_PUSH, store.alertHow())
    }
}
