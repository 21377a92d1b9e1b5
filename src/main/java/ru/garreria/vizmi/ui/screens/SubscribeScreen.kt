/*
 * Renders the driver subscription screen from one VizmiUiState snapshot: a header with a close
 * action, a pitch text, a notice card whose wording depends on whether debug mode has ended, the
 * current subscription status, the plans list from state, and a button that hands the subscribe
 * URL to an ACTION_VIEW intent. The screen keeps no state of its own beyond scroll position, and
 * closing is left to the caller through onBack. Two pure helpers turn the expiry timestamp into a
 * date and a remaining-time phrase. Both return an empty string once the expiry is not in the
 * future.
 */
package ru.garreria.vizmi.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtLeast
import ru.garreria.vizmi.AppConfig
import ru.garreria.vizmi.ui.VizmiUiState
import ru.garreria.vizmi.ui.theme.LocalVizmiAccents

@Composable
fun SubscribeScreen(state: VizmiUiState, onBack: () -> Unit) {
    val context = LocalContext.current
    // The expiry timestamp in epoch milliseconds, read once and passed to both formatters so the
    // date and the remaining time describe the same value.
    val until = state.session.driverPaidUntilMs
    // Whether the status card appears comes from driverSubActive(), not from comparing until with
    // the clock here.
    val active = state.session.driverSubActive()

    // The system-bar insets are applied before scrolling and the 24.dp padding after it. The
    // content therefore clears the status and navigation bars, and the inner padding scrolls along
    // with the content.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()) {
            // weight(1f) gives the title all the width the button does not need, so a long title
            // wraps instead of pushing the close button off the row.
            Text("Подписка VizMi", style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("Закрыть") }
        }
        Text(
            "Работайте честно и забирайте 100% выручки себе. В VizMi нет скрытых "
                + "комиссий с заказов — вы платите только фиксированную стоимость "
                + "подписки, а все деньги пассажиры передают вам напрямую.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )

        // Предупреждающая карточка: цвета подобраны отдельно для светлой и тёмной темы.
        val debugFg = if (state.darkTheme) Color(0xFFE6D7B0) else Color(0xFF5C4A12)
        // Both colours follow the app's own state.darkTheme flag rather than the MaterialTheme
        // colour scheme.
        val debugBg = if (state.darkTheme) Color(0xFF3A372F) else Color(0xFFFFF3D6)
        Card(
            colors = CardDefaults.cardColors(containerColor = debugBg),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon has a null content description because the text beside it carries the
                // message. The 2.dp top padding nudges it down toward the first text line.
                Icon(Icons.Filled.Info, contentDescription = null,
                    tint = debugFg, modifier = Modifier.padding(top = 2.dp))
                // debugEnded chooses between the post-beta wording (plans are bought on the site)
                // and the beta wording (plans are free and will be reset).
                Text(
                    if (state.session.debugEnded)
                        "Тарифы оформляются на сайте. После оплаты подписка привязывается "
                            + "к вашей почте: в приложении код вводить не нужно, срок появится сам. "
                            + "Деньги за поездки по-прежнему идут вам напрямую, без комиссии с заказа."
                    else
                        "Важно: сейчас сервис работает в режиме отладки, поэтому все тарифы "
                            + "временно бесплатны. Вы можете протестировать приложение в "
                            + "реальных условиях. Обратите внимание: сразу после окончания "
                            + "бета-теста все активные бесплатные подписки будут полностью "
                            + "обнулены. Продлевать тарифы «прозапас» смысла нет — к началу "
                            + "официального старта у всех водителей будут равные условия.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = debugFg,
                )
            }
        }

        if (active) {
            val accents = LocalVizmiAccents.current
            // "paid" and "admin" get fixed labels. Any other source reads as paid once debug has
            // ended, and as the free debug tier before that.
            val source = when (state.session.subSource) {
                "paid" -> "Оплачено"
                "admin" -> "Выдано"
                else -> if (state.session.debugEnded) "Оплачено" else "Бесплатно (отладка)"
            }
            OutlinedCard(
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(2.dp, accents.sale),
            ) {
                Column(Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(source, color = accents.sale, fontWeight = FontWeight.Bold)
                    // With about three days left, the second half reads "ещё 3 дн.". If
                    // driverSubActive() is true but until has already passed, both helpers return
                    // "" and only the separators remain.
                    Text("до ${formatDriverSubUntil(until)} · ${formatDriverSubLeft(until)}",
                        color = accents.sale)
                }
            }
        } else {
            Text("Активной подписки нет.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // Тарифы, как их отдал сервер; оформляются они на сайте.
        state.driverPlans.forEach { plan ->
            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(plan.name, fontWeight = FontWeight.Bold)
                    Text(plan.term, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(plan.description, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The price is shown as the raw number plus the ruble sign. Zero or a
                        // negative value shows "Бесплатно" instead.
                        Text(if (plan.price > 0) "${plan.price} ₽" else "Бесплатно", fontWeight = FontWeight.Bold)
                        // The struck-through old price appears only when it is strictly greater,
                        // so an equal or zero oldPrice is hidden.
                        if (plan.oldPrice > plan.price) {
                            Text("${plan.oldPrice} ₽", textDecoration = TextDecoration.LineThrough)
                        }
                    }
                }
            }
        }

        Button(
            onClick = {
                // Страница оформления подписки открывается во внешнем браузере.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(
                        AppConfig.SUBSCRIBE_URL))
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Оформить на сайте")
        }
        // Adds 8.dp below the button on top of the spacedBy gap and the outer padding.
        Spacer(Modifier.height(8.dp))
    }
}

/** Дата окончания подписки в формате «d MMM, HH:mm».
 *  Пусто, если срок уже истёк (untilMs ≤ now). */
fun formatDriverSubUntil(untilMs: Long, now: Long = System.currentTimeMillis()): String {
    // Returns early on expiry, so a past date is never displayed, even when the caller believes
    // the subscription is active.
    if (untilMs <= now) return ""
    // A fresh formatter is built on each call, so no instance is shared between threads. The ru
    // locale supplies the Russian month abbreviations, and the device's default time zone applies.
    val fmt = SimpleDateFormat("d MMM, HH:mm", Locale("ru"))
    return fmt.format(Date(untilMs))
}

/** Оставшийся срок подписки человеческим языком («ещё 11 дн.» / «ещё 3 ч.» / «ещё 12 мин.»).
 *  Пусто, если срок уже истёк (untilMs ≤ now). */
fun formatDriverSubLeft(untilMs: Long, now: Long = System.currentTimeMillis()): String {
    val leftMs = untilMs - now
    if (leftMs <= 0L) return ""
    // toHours truncates, so 1 h 59 min counts as 1 hour.
    val totalHours = TimeUnit.MILLISECONDS.toHours(leftMs)
    val days = totalHours / 24
    // Days are shown only from two full days. For example, 47 h 59 min gives totalHours 47 and
    // days 1, which falls through to "ещё 47 ч."; 48 h gives "ещё 2 дн.".
    if (days >= 2) return "ещё $days дн."
    if (totalHours >= 1) return "ещё $totalHours ч."
    // toMinutes also truncates, so 30 seconds left gives 0. The value is raised to 1, which yields
    // "ещё 1 мин." and never "ещё 0 мин.".
    val minutes = TimeUnit.MILLISECONDS.toMinutes(leftMs).coerceAtLeast(1)
    return "ещё $minutes мин."
}
