/*
 * Posts the trip's system notifications on one of two high-importance channels. Each public helper
 * only fixes a notification id and hands off to show. show makes sure both channels exist. On
 * Android 13 and later it returns without posting if the notification permission is missing.
 * Otherwise it builds a notification that opens MainActivity on tap. Each kind has its own id, so
 * a new notification replaces the previous one of the same kind while other kinds stay shown.
 */
package ru.garreria.vizmi

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Системные уведомления поездки: заказы, сообщения, статусы, звонки. */
object TripAlert {
    private const val CHANNEL = "vizmi_trip"
    private const val CHANNEL_QUIET = "vizmi_trip_quiet"
    /**
     * One id per kind; posting again with the same id replaces the earlier notification of that
     * kind.
     */
    const val NOTE_ID = 41
    const val STATUS_ID = 42
    const val ORDER_ID = 43
    const val CALL_ID = 44
    const val ARRIVED_ID = 45

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Channels are created only when absent, so edits to name, importance or sound here leave
        // an already created channel unchanged.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(
                CHANNEL,
                "Заказы и сообщения",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Новая заявка, сообщение и обратный звонок"
                enableVibration(true)
            }
            nm.createNotificationChannel(ch)
        }
        if (nm.getNotificationChannel(CHANNEL_QUIET) == null) {
            val ch = NotificationChannel(
                CHANNEL_QUIET,
                "Пуш без звука",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Баннер, когда голос уже сказал"
                // Chosen when silent is true: no sound and no vibration, but the same high
                // importance as the loud channel.
                setSound(null, null)
                enableVibration(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    fun note(ctx: Context, title: String, text: String, silent: Boolean = false) {
        show(ctx, NOTE_ID, title, text, silent)
    }

    fun status(ctx: Context, title: String, text: String, silent: Boolean = false) {
        show(ctx, STATUS_ID, title, text, silent)
    }

    fun order(ctx: Context, title: String, text: String, silent: Boolean = false) {
        show(ctx, ORDER_ID, title, text, silent)
    }

    fun call(ctx: Context, title: String, text: String, silent: Boolean = false) {
        show(ctx, CALL_ID, title, text, silent)
    }

    fun arrived(ctx: Context, title: String, text: String, silent: Boolean = false) {
        show(ctx, ARRIVED_ID, title, text, silent)
    }

    private fun show(ctx: Context, id: Int, title: String, text: String, silent: Boolean) {
        ensureChannel(ctx)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without POST_NOTIFICATIONS granted the call just returns; nothing is queued for
            // later.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. SINGLE_TOP reuses MainActivity when it is already on top.
        val open = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification: Notification = NotificationCompat.Builder(ctx, if (silent) CHANNEL_QUIET else CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSilent(silent)
            .build()
        // Any failure from notify is caught and dropped, so callers never see an exception from
        // posting.
        runCatching { NotificationManagerCompat.from(ctx).notify(id, notification) }
    }
}
