/*
 * At process start, loads osmdroid settings from a private "osmdroid" preferences file with the
 * package name as user agent, then creates notification channels and initialises DriverAlerts.
 */
package ru.garreria.vizmi

import android.app.Application
import android.content.Context
import org.osmdroid.config.Configuration

class VizmiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Configuration.getInstance().apply {
            userAgentValue = packageName
            load(this@VizmiApp, getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        }
        TripAlert.ensureChannel(this)
        DriverAlerts.init(this)
    }
}
