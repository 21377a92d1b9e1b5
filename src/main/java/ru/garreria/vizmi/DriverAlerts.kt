/*
 * Announces trip events to a driver or passenger by notification, by speech, or both. raise first
 * asks allowed whether the AlertWhen mode, role and online/job state permit the event, then turns
 * AlertHow into sound and push flags, hands the notification to the TripAlert call matching the
 * event and speaks the event's phrase. Speech and the fallback beep run on the main looper through
 * one shared Handler. The TextToSpeech engine and its ready flag are shared state set only by
 * init's callback, so anything spoken before that callback succeeds becomes a beep.
 */
package ru.garreria.vizmi

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale
import ru.garreria.vizmi.data.model.AlertHow
import ru.garreria.vizmi.data.model.AlertWhen

/**
 * Предупреждения о событиях поездки для водителя и пассажира. Один механизм
 * на все случаи: для *события* решается, можно ли предупредить, и *как* —
 * голосом, уведомлением или тем и другим.
 */
object DriverAlerts {

    private val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var ready = false

    /** Подготовка синтеза речи заранее. */
    fun init(ctx: Context) {
        // Repeated calls keep the first engine, so ready reflects only that engine's
        // initialisation result.
        if (tts != null) return
        // The application context keeps the engine from holding on to an activity that may be
        // destroyed.
        tts = TextToSpeech(ctx.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                val r = tts?.setLanguage(java.util.Locale("", ""))
                // If the first language cannot be used, the device's default locale is tried
                // instead.
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts?.setLanguage(java.util.Locale.getDefault())
                }
                // Just under the normal rate of 1.0.
                tts?.setSpeechRate(0.95f)
                // Речь идёт как звук уведомления о событии.
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
            }
        }
    }

    /**
     * Главное решение — можно ли вообще предупреждать.
     */
    fun allowed(
        whenMode: AlertWhen,
        isDriver: Boolean,
        driverOnline: Boolean,
        onJob: Boolean,
        event: AlertEvent
    ): Boolean {
        if (whenMode == AlertWhen.OFF) return false
        if (whenMode == AlertWhen.ALWAYS) return true
        // ONLINE: для водителя — только на линии или на заявке.
        if (!isDriver) return true // пассажиру ограничение не действует
        // Example with ONLINE mode and a driver who is offline but on a job: NEW_ORDER gives
        // false, PAX_MESSAGE gives true.
        return when (event) {
            // Заявка — только на линии.
            AlertEvent.NEW_ORDER -> driverOnline
            // Остальное — на линии или во время заказа.
            else -> driverOnline || onJob
        }
    }

    fun raise(
        ctx: Context,
        event: AlertEvent,
        whenMode: AlertWhen,
        how: AlertHow,
        isDriver: Boolean,
        driverOnline: Boolean,
        onJob: Boolean,
        title: String,
        text: String,
    ) {
        if (!allowed(whenMode, isDriver, driverOnline, onJob, event)) return

        // SOUND_AND_PUSH sets both flags, SOUND only sound, PUSH only push; a value that is none
        // of these leaves both false, and raise then does nothing.
        val sound = how == AlertHow.SOUND_AND_PUSH || how == AlertHow.SOUND
        val push = how == AlertHow.SOUND_AND_PUSH || how == AlertHow.PUSH

        if (push) when (event) {
            AlertEvent.NEW_ORDER -> TripAlert.order(ctx, title, text, sound)
            AlertEvent.PAX_MESSAGE, AlertEvent.DRIVER_MESSAGE -> TripAlert.note(ctx, title, text, sound)
            AlertEvent.CALLBACK, AlertEvent.DRIVER_CALL -> TripAlert.call(ctx, title, text, sound)
            AlertEvent.CAR_ARRIVED -> TripAlert.arrived(ctx, title, text, sound)
        }
        // NEW_ORDER and CAR_ARRIVED cut off queued speech; other events wait their turn.
        if (sound) speak(phrase(event), urgent = event == AlertEvent.NEW_ORDER || event == AlertEvent.CAR_ARRIVED)
    }

    /** Проиграть все фразы по очереди. */
    fun preview() {
        // Only the first phrase flushes the queue, so the rest play one after another in this
        // order.
        speak("Новая заявка", urgent = true)
        speak("Сообщение от пассажира", urgent = false)
        speak("Запросили обратный звонок", urgent = false)
        speak("Машина прибыла", urgent = false)
        speak("Сообщение от водителя", urgent = false)
        speak("Водитель запрашивает звонок", urgent = false)
    }

    private fun phrase(event: AlertEvent): String = when (event) {
        AlertEvent.NEW_ORDER -> "Новая заявка"
        AlertEvent.PAX_MESSAGE -> "Сообщение от пассажира"
        AlertEvent.DRIVER_MESSAGE -> "Сообщение от водителя"
        AlertEvent.CALLBACK -> "Запросили обратный звонок"
        AlertEvent.DRIVER_CALL -> "Водитель запрашивает звонок"
        AlertEvent.CAR_ARRIVED -> "Машина прибыла"
    }

    private fun speak(text: String, urgent: Boolean) {
        // Posting to the main thread keeps every use of tts on one thread; ready is written by the
        // init callback.
        main.post {
            val t = tts
            if (t == null || !ready) {
                beep()
                return@post
            }
            t.speak(
                text,
                // Срочная фраза сбрасывает очередь, остальные встают в конец.
                if (urgent) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
                null,
                System.nanoTime().toString()
            )
        }
    }

    /** Если голоса нет — хотя бы короткий сигнал. */
    private fun beep() {
        try {
            // Volume 80 of 100 on the notification stream; any failure creating or playing the
            // tone is swallowed.
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tg.startTone(ToneGenerator.TONE_PROP_ACK, 280)
            // The generator is released 400 ms later, after the 280 ms tone has ended.
            main.postDelayed({ runCatching { tg.release() } }, 400)
        } catch (_: Throwable) {
        }
    }
}
