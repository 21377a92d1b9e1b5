package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Первый запуск: коротко о том, как устроен сервис. */
@Composable
fun IntroScreen(onContinue: () -> Unit) {
    val bullets = listOf(
        "Пассажир выбирает, откуда и куда ехать, указывает пожелания и цену и оформляет заказ.",
        "Водитель выходит на линию по подписке и берёт подходящие заказы.",
        "После поездки пассажир и водитель оценивают друг друга.",
        "Оплата за поездку идёт водителю напрямую, без комиссии.",
    )
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Как это работает",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        bullets.forEach { line ->
            Text("• $line", style = MaterialTheme.typography.bodyLarge)
        }
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) {
            Text("Понятно")
        }
    }
}
