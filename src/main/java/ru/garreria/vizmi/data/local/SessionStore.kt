/*
 * Persists the signed-in user's session and the app's display and alert settings in a private
 * SharedPreferences file, one key per field. load rebuilds a Session from those keys and
 * substitutes defaults for missing values, save writes every session field in one batch, and clear
 * removes only the session keys. Map, theme, palette, speed, alert and intro settings therefore
 * survive a logout. Enum settings are stored by constant name and read back through valueOf, with
 * a fixed default when the stored name is unknown.
 */
package ru.garreria.vizmi.data.local

import android.content.Context
import android.content.SharedPreferences
import ru.garreria.vizmi.data.model.AlertHow
import ru.garreria.vizmi.data.model.AlertWhen
import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.data.model.MapFollowMode
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.model.UserRole

/** Хранит сессию и настройки приложения в SharedPreferences. */
class SessionStore(context: Context) {

    /**
     * Using the application context keeps the store from holding on to whatever Activity or
     * Service was passed in. load, save and clear all work on this one file.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("vizmi_session", Context.MODE_PRIVATE)

    /**
     * Missing keys give defaults: userId 0, empty strings, role NONE, carSeats 4 and subRequired
     * true. carBody and carClass also fall back to "sedan" and "economy" when a blank string was
     * stored.
     */
    fun load(): Session = Session(
        userId = prefs.getLong("userId", 0L),
        token = prefs.getString("token", "") ?: "",
        name = prefs.getString("name", "") ?: "",
        phone = prefs.getString("phone", "") ?: "",
        role = runCatching {
            // A stored role that matches no UserRole constant makes valueOf throw, and runCatching
            // turns that into NONE.
            UserRole.valueOf(prefs.getString("role", UserRole.NONE.name) ?: UserRole.NONE.name)
        }.getOrDefault(UserRole.NONE),
        plate = prefs.getString("plate", "") ?: "",
        canPassenger = prefs.getBoolean("canPassenger", false),
        canDriver = prefs.getBoolean("canDriver", false),
        email = prefs.getString("email", "") ?: "",
        carDescription = prefs.getString("carDescription", "") ?: "",
        carBody = prefs.getString("carBody", "sedan")?.ifBlank { "sedan" } ?: "sedan",
        carSeats = prefs.getInt("carSeats", 4),
        carChildSeats = prefs.getInt("carChildSeats", 0),
        carClass = prefs.getString("carClass", "economy")?.ifBlank { "economy" } ?: "economy",
        avatarUrl = prefs.getString("avatarUrl", "") ?: "",
        carPhotoUrl = prefs.getString("carPhotoUrl", "") ?: "",
        driverPaid = prefs.getBoolean("driverPaid", false),
        driverPlan = prefs.getString("driverPlan", "") ?: "",
        driverPaidUntilMs = prefs.getLong("driverPaidUntilMs", 0L),
        subRequired = prefs.getBoolean("subRequired", true),
        debugEnded = prefs.getBoolean("debugEnded", false),
        subSource = prefs.getString("subSource", "") ?: "",
    )

    /** Настройка карты: как показывать машину. */
    fun mapFollow(): MapFollowMode = runCatching {
        // Any failure here, including an unknown stored name, yields ROTATE. The other enum
        // settings below follow the same pattern.
        MapFollowMode.valueOf(prefs.getString("mapFollow", MapFollowMode.ROTATE.name)!!)
    }.getOrDefault(MapFollowMode.ROTATE)

    /**
     * apply writes to disk asynchronously, but the in-memory value changes at once, so a following
     * mapFollow call already returns the new mode.
     */
    fun saveMapFollow(mode: MapFollowMode) { prefs.edit().putString("mapFollow", mode.name).apply() }

    // --- внешний вид ---
    /** Тёмная тема: false — светлая, true — тёмная. По умолчанию — светлая. */
    fun darkTheme(): Boolean = prefs.getBoolean("darkTheme", false)
    fun saveDarkTheme(value: Boolean) { prefs.edit().putBoolean("darkTheme", value).apply() }

    fun palette(): ColorPalette = runCatching {
        ColorPalette.valueOf(prefs.getString("palette", ColorPalette.TAXI.name)!!)
    }.getOrDefault(ColorPalette.TAXI)
    fun savePalette(palette: ColorPalette) { prefs.edit().putString("palette", palette.name).apply() }

    fun showSpeed(): Boolean = prefs.getBoolean("showSpeed", true)
    fun saveShowSpeed(value: Boolean) { prefs.edit().putBoolean("showSpeed", value).apply() }

    fun alertWhen(): AlertWhen = runCatching {
        AlertWhen.valueOf(prefs.getString("alertWhen", AlertWhen.ONLINE.name)!!)
    }.getOrDefault(AlertWhen.ONLINE)
    fun saveAlertWhen(value: AlertWhen) { prefs.edit().putString("alertWhen", value.name).apply() }

    fun alertHow(): AlertHow = runCatching {
        AlertHow.valueOf(prefs.getString("alertHow", AlertHow.SOUND_AND_PUSH.name)!!)
    }.getOrDefault(AlertHow.SOUND_AND_PUSH)
    fun saveAlertHow(value: AlertHow) { prefs.edit().putString("alertHow", value.name).apply() }

    /** Интро показано хотя бы раз. */
    fun introSeen(): Boolean = prefs.getBoolean("introSeen", false)
    fun saveIntroSeen(value: Boolean) { prefs.edit().putBoolean("introSeen", value).apply() }

    /**
     * Key names here must match those read in load and removed in clear, or a field will come back
     * as its default after a restart or survive a logout.
     */
    fun save(session: Session) {
        prefs.edit()
            .putLong("userId", session.userId)
            .putString("token", session.token)
            .putString("name", session.name)
            .putString("phone", session.phone)
            .putString("role", session.role.name)
            .putString("plate", session.plate)
            .putBoolean("canPassenger", session.canPassenger)
            .putBoolean("canDriver", session.canDriver)
            .putString("email", session.email)
            .putString("carDescription", session.carDescription)
            .putString("carBody", session.carBody)
            .putInt("carSeats", session.carSeats)
            .putInt("carChildSeats", session.carChildSeats)
            .putString("carClass", session.carClass)
            .putString("avatarUrl", session.avatarUrl)
            .putString("carPhotoUrl", session.carPhotoUrl)
            .putBoolean("driverPaid", session.driverPaid)
            .putString("driverPlan", session.driverPlan)
            .putLong("driverPaidUntilMs", session.driverPaidUntilMs)
            .putBoolean("subRequired", session.subRequired)
            .putBoolean("debugEnded", session.debugEnded)
            .putString("subSource", session.subSource)
            .apply()
    }

    /**
     * After this, load returns the defaults, for example role NONE, userId 0 and subRequired true.
     * Setting keys such as darkTheme or mapFollow are left untouched.
     */
    fun clear() {
        prefs.edit()
            .remove("userId").remove("token").remove("name").remove("phone")
            .remove("role").remove("plate")
            .remove("canPassenger").remove("canDriver").remove("email")
            .remove("carDescription").remove("carBody").remove("carSeats").remove("carChildSeats").remove("carClass").remove("avatarUrl").remove("carPhotoUrl")
            .remove("driverPaid").remove("driverPlan").remove("driverPaidUntilMs")
            .remove("subRequired").remove("debugEnded").remove("subSource")
            .apply()
    }
}
