/*
 * Shows small round photo thumbnails for people and cars, decoding the image off the main thread
 * and drawing a silhouette until the image is ready or when loading fails. FaceThumb and CarThumb
 * differ only in the placeholder they pass to the shared private loader. The loader resolves the
 * url through AppConfig.absPhoto and reads a file: URI, an http address or a plain file path.
 * PhotoPickRow pairs a thumbnail with the system image picker: the chosen Uri is held in state,
 * and while it is set CircleCropDialog is shown; clearing it closes the dialog before the cropped
 * JPEG bytes reach the caller.
 */
package ru.garreria.vizmi.ui.photos

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileInputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garreria.vizmi.AppConfig

/** Круглый «аватар»: фото по [url] или силуэт-заглушка. Диаметр [size]. */
@Composable
fun FaceThumb(url: String, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    PhotoThumb(url = url, modifier = modifier.size(size), circle = true, placeholder = { PersonPlaceholder() })
}

/** Круглое фото машины или силуэт-заглушка. */
@Composable
fun CarThumb(url: String, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    PhotoThumb(url = url, modifier = modifier.size(size), circle = true, placeholder = { CarPlaceholder() })
}

/** Подгоняет картинку внутрь фиксированной рамки; при отсутствии/ошибке — заглушка. */
@Composable
private fun PhotoThumb(url: String, modifier: Modifier, circle: Boolean, placeholder: @Composable () -> Unit) {
    val shape = if (circle) CircleShape else RoundedCornerShape(8.dp)
    // The resolved path is the key of produceState, so a new url restarts loading, while
    // recomposing with the same url keeps the decoded bitmap.
    val abs = AppConfig.absPhoto(url)
    val bitmap by produceState<ImageBitmap?>(initialValue = null, abs) {
        // A blank path skips IO entirely and leaves the value null, so the placeholder stays.
        value = if (abs.isBlank()) null else withContext(Dispatchers.IO) {
            // runCatching with getOrNull turns any failure, such as a missing file, a network
            // error or a malformed URL, into null; return@runCatching null covers a file: URI with
            // no path and a plain path that does not exist.
            runCatching {
                when {
                    abs.startsWith("file:") -> FileInputStream(File(android.net.Uri.parse(abs).path ?: return@runCatching null))
                    // The "http" prefix matches https as well; use closes whichever stream was
                    // opened, and decodeStream returns null for undecodable data, which also keeps
                    // the placeholder.
                    abs.startsWith("http") -> URL(abs).openStream()
                    else -> File(abs).takeIf { it.exists() }?.let { FileInputStream(it) } ?: return@runCatching null
                }.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
            }.getOrNull()
        }
    }
    // Clipping comes before the background, so both the surfaceVariant fill and the image follow
    // the circle or the 8dp rounded corners.
    Box(
        modifier = modifier.clip(shape).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        val bmp = bitmap
        if (bmp != null) {
            // Crop fills the frame while keeping the aspect ratio, trimming the overflow, so a
            // non-square photo still covers the whole circle.
            Image(bitmap = bmp, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            placeholder()
        }
    }
}

/** Силуэт головы/плечей. На всё пространство [modifier]. */
@Composable
fun PersonPlaceholder(modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(modifier.fillMaxSize()) {
        // Every coordinate is a fraction of the canvas, so the figure scales with the thumbnail:
        // at 100px wide the head has radius 18 and is centred at (50, 36).
        val w = size.width; val h = size.height
        drawCircle(color = ink, radius = w * 0.18f, center = Offset(w * 0.5f, h * 0.36f))   // голова
        val shoulders = Path().apply {                                                       // плечи/торс
            moveTo(w * 0.18f, h * 0.92f)
            // The two curves rise from (0.18, 0.92) to a peak at (0.5, 0.56) and fall to (0.82,
            // 0.92), and close() draws the flat bottom; on a square canvas the head ends at 0.54,
            // leaving a 0.02 gap above the shoulders.
            quadraticTo(w * 0.18f, h * 0.58f, w * 0.5f, h * 0.56f)
            quadraticTo(w * 0.82f, h * 0.58f, w * 0.82f, h * 0.92f)
            close()
        }
        drawPath(shoulders, color = ink)
    }
}

/** Силуэт авто (берётся в `MaterialTheme.ColorScheme.onSurfaceVariant`). */
@Composable
fun CarPlaceholder(modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    // 0x66 is about 40% alpha, so the windows show as lighter patches on the cab.
    val glass = Color(0x66FFFFFF)
    Canvas(modifier.fillMaxSize()) {
        // Draw order matters: the cab overlaps the body's top from 0.42, and the windows are
        // painted after the cab so they stay visible.
        val w = size.width; val h = size.height
        // корпус
        drawRoundRect(ink, topLeft = Offset(w * 0.12f, h * 0.42f), size = Size(w * 0.76f, h * 0.28f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.08f))
        // кабина
        drawRoundRect(ink, topLeft = Offset(w * 0.28f, h * 0.28f), size = Size(w * 0.42f, h * 0.20f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.06f))
        // окна
        drawRoundRect(glass, topLeft = Offset(w * 0.32f, h * 0.31f), size = Size(w * 0.34f, h * 0.14f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.04f))
        // колёса
        drawCircle(ink, radius = w * 0.08f, center = Offset(w * 0.30f, h * 0.72f))
        // With radius 0.08w at 0.72h, the wheels on a square canvas span 0.64–0.80 and overlap the
        // body, which ends at 0.70.
        drawCircle(ink, radius = w * 0.08f, center = Offset(w * 0.70f, h * 0.72f))
    }
}

/**
 * Строка с пикером фото: тап по строке открывает системный выбор изображения; выбранное
 * фото [CircleCropDialog] кадрирует в круг, и наружу уходит готовый JPEG ([onJpeg]).
 * [car] задаёт вид миниатюры (силуэт авто вместо человека); [url] — текущее фото.
 */
@Composable
fun PhotoPickRow(title: String, hint: String, url: String, car: Boolean, enabled: Boolean, onJpeg: (ByteArray) -> Unit) {
    // A non-null value here is what shows the crop dialog; remember keeps it across
    // recompositions.
    val picked = remember { androidx.compose.runtime.mutableStateOf<android.net.Uri?>(null) }
    // A null result, meaning the user backed out, is ignored, so the dialog opens only for an
    // actual selection.
    val picker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) picked.value = uri }

    // Each callback clears the Uri first, which closes the dialog; onPickAnother then relaunches
    // the picker, and its result reopens the dialog.
    picked.value?.let { uri ->
        CircleCropDialog(
            uri = uri,
            onCancel = { picked.value = null },
            onPickAnother = { picked.value = null; picker.launch(androidx.activity.result.PickVisualMediaRequest(
                androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onCropped = { jpeg -> picked.value = null; onJpeg(jpeg) },
        )
    }

    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = enabled) {
                // With enabled false the row ignores taps; ImageOnly limits the picker to images.
                picker.launch(androidx.activity.result.PickVisualMediaRequest(
                    androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 64dp size overrides the 44dp default.
        if (car) CarThumb(url, size = 64.dp) else FaceThumb(url, size = 64.dp)
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the text the width left after the thumbnail and spacer.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("В галерее листай, потом подвинь кадр в круге.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
