/*
 * Renders the car editor from the VizmiUiState inputs and reports every edit through its
 * callbacks, so the state owner keeps the values and the screen holds none. The photo row hands
 * JPEG bytes straight to onPhoto. The text fields and chip rows only report input changes, and
 * saving is a separate action behind onSave.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.garreria.vizmi.data.model.CarCatalog
import ru.garreria.vizmi.ui.VizmiUiState
import ru.garreria.vizmi.ui.photos.PhotoPickRow

/** Машина водителя: фото, госномер, описание и параметры из справочника. */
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
    PageColumn("Машина", onBack) {
        // The picker is disabled while a request is loading, so no second photo can be handed over
        // mid-request.
        PhotoPickRow(
            title = "Фото машины",
            hint = "Пассажир узнает машину по фото",
            url = state.session.carPhotoUrl,
            car = true,
            enabled = !state.loading,
            onJpeg = onPhoto,
        )
        PageField(state.plateInput, onPlateChange, "Госномер")
        PageField(state.carDescInput, onDescChange, "Машина: марка, цвет")

        Text("Кузов", fontWeight = FontWeight.SemiBold)
        ChipRow(CarCatalog.bodies, state.carBodyInput, onBodyChange)
        // Коды мест и кресел — числа строкой: "4" → 4.
        Text("Мест", fontWeight = FontWeight.SemiBold)
        // The chip values are strings, so the Int input is compared as its text to mark the
        // selected chip, and the picked value is turned back into a number with toInt before it is
        // reported.
        ChipRow(CarCatalog.seatOptions, state.carSeatsInput.toString()) { onSeatsChange(it.toInt()) }
        Text("Детские кресла", fontWeight = FontWeight.SemiBold)
        ChipRow(CarCatalog.childOptions, state.carChildInput.toString()) { onChildChange(it.toInt()) }
        Text("Класс", fontWeight = FontWeight.SemiBold)
        ChipRow(CarCatalog.classes, state.carClassInput, onClassChange)

        // Disabled while loading, which keeps a second save from starting.
        WideButton("Сохранить", onSave, enabled = !state.loading)
    }
}
