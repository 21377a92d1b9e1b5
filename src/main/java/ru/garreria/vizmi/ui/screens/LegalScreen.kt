/*
 * Shows fixed text about the service, payment and personal data, followed by a support contact.
 * Whether the support email line appears depends on AppConfig, while the support button is always
 * present and only calls onSupport.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garreria.vizmi.AppConfig

/** Коротко о сервисе, оплате и персональных данных. */
@Composable
fun LegalScreen(onBack: () -> Unit, onSupport: () -> Unit) {
    val paragraphs = listOf(
        "VizMi только соединяет пассажиров и водителей.",
        "Стоимость поездки пассажир и водитель согласуют между собой, оплата идёт водителю " +
            "напрямую. Приложение не берёт комиссию с заказов.",
        "Водители платят фиксированную подписку, она оформляется на сайте.",
        "Персональные данные: имя, телефон и почта используются только для заказов и видны " +
            "второй стороне заказа. Данные поездок хранятся для истории.",
    )
    PageColumn("Правовая информация", onBack) {
        paragraphs.forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
        // Адрес поддержки может быть не задан в сборке.
        if (AppConfig.SUPPORT_EMAIL.isNotBlank()) {
            Text("Почта поддержки: ${AppConfig.SUPPORT_EMAIL}")
        }
        // The button is shown even when no address is configured, since all it does is forward to
        // onSupport.
        WideButton("Написать в поддержку", onSupport)
    }
}
