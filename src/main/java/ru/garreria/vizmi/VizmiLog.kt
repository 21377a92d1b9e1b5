package ru.garreria.vizmi

import android.util.Log

// Единая запись диагностики в logcat (фильтр «Vizmi/»).

object VizmiLog {
    /**
     * Every tag is "Vizmi/<part>", so one prefix filter shows the whole app's log.
     */
    fun i(part: String, msg: String) {
        Log.i("Vizmi/$part", msg)
    }

    fun w(part: String, msg: String, err: Throwable? = null) {
        if (err != null) Log.w("Vizmi/$part", msg, err) else Log.w("Vizmi/$part", msg)
    }
}
