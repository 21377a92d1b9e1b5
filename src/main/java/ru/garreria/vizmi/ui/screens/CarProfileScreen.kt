package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garreria.vizmi.data.model.CarCatalog
import ru.garreria.vizmi.ui.VizmiUiState
import ru.garreria.vizmi.ui.photos.PhotoPickRow

/** Машина водителя: фото, госномер, описание и параметры из справочника. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CarProfileScreen(
    state: VizmiUiState,
    onPlateChange: (String) -> Unit,
    onDescChange: (String) -> Unit,
    onBodyChange: (String) -> Unit,
    onSeatsChange: (Int) -> Unit,
    onChildChange: (Int) -> Unit,
    onClassChange: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    onPhoto: (ByteArray) -> Unit,
) {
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
                "Машина",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onBack) { Text("Назад") }
        }
        PhotoPickRow(
            title = "Фото машины",
            hint = "Пассажир узнает машину по фото",
            url = state.session.carPhotoUrl,
            car = true,
            enabled = !state.loading,
            onJpeg = onPhoto,
        )
        OutlinedTextField(
            value = state.plateInput,
            onValueChange = onPlateChange,
            label = { Text("Госномер") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.carDescInput,
            onValueChange = onDescChange,
            label = { Text("Машина: марка, цвет") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Text("Кузов", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CarCatalog.bodies.forEach { (code, label) ->
                FilterChip(
                    selected = state.carBodyInput == code,
                    onClick = { onBodyChange(code) },
                    label = { Text(label) },
                )
            }
        }
        // Коды мест и кресел — числа строкой: "4" → 4.
        Text("Мест", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CarCatalog.seatOptions.forEach { (code, label) ->
                FilterChip(
                    selected = code == state.carSeatsInput.toString(),
                    onClick = { onSeatsChange(code.toInt()) },
                    label = { Text(label) },
                )
            }
        }
        Text("Детские кресла", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CarCatalog.childOptions.forEach { (code, label) ->
                FilterChip(
                    selected = code == state.carChildInput.toString(),
                    onClick = { onChildChange(code.toInt()) },
                    label = { Text(label) },
                )
            }
        }
        Text("Класс", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CarCatalog.classes.forEach { (code, label) ->
                FilterChip(
                    selected = state.carClassInput == code,
                    onClick = { onClassChange(code) },
                    label = { Text(label) },
                )
            }
        }

        Button(
            onClick = onSave,
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Сохранить")
        }
    }
}
