package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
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
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            Text(
                "Правовая информация",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onBack) { Text("Назад") }
        }
        paragraphs.forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
        // Адрес поддержки может быть не задан в сборке.
        if (AppConfig.SUPPORT_EMAIL.isNotBlank()) {
            Text("Почта поддержки: ${AppConfig.SUPPORT_EMAIL}")
        }
        Button(onClick = onSupport, modifier = Modifier.fillMaxWidth()) {
            Text("Написать в поддержку")
        }
    }
}
