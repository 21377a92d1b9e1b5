/*
 * Shows a fixed explanation of how ordering, driving, rating and payment work as a bulleted list,
 * and leaves through onContinue.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Первый запуск: коротко о том, как устроен сервис. */
@Composable
fun IntroScreen(onContinue: () -> Unit) {
    val bullets = listOf(
        "Пассажир выбирает, откуда и куда ехать, указывает пожелания и цену и оформляет заказ.",
        "Водитель выходит на линию по подписке и берёт подходящие заказы.",
        "После поездки пассажир и водитель оценивают друг друга.",
        "Оплата за поездку идёт водителю напрямую, без комиссии.",
    )
    // No onBack is passed, so the page has no Назад button and onContinue is its only exit.
    PageColumn("Как это работает") {
        bullets.forEach { line ->
            Text("• $line", style = MaterialTheme.typography.bodyLarge)
        }
        WideButton("Понятно", onContinue)
    }
}
