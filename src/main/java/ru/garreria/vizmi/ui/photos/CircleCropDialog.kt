/*
 * Shows a picked photo full-screen under a fixed circular window, lets the user pan and pinch it,
 * and then turns the circle into bytes. CircleCropDialog decodes the Uri once per Uri. If decoding
 * fails, it shows a small error dialog instead of the cropper. CircleCropBody holds the shared
 * state: userScale, offset and the measured view size. The gesture handler writes the scale and
 * offset, the Canvas reads them on every frame, and the Done button passes the same values to
 * cropCircleJpeg. The 0.78 diameter factor is repeated in the handler, the Canvas and the button,
 * so all three must stay equal for the preview to match the crop.
 */
package ru.garreria.vizmi.ui.photos

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Полноэкранный кроп аватара: фото под фиксированным кругом (тень вне круга). Жесты — pinch zoom +
 * pan с ограничением. На «Готово» вырезает круг в JPEG‑байты.
 */
@Composable
fun CircleCropDialog(
    uri: Uri,
    onCancel: () -> Unit,
    onPickAnother: () -> Unit,
    onCropped: (ByteArray) -> Unit,
) {
    val context = LocalContext.current
    // runCatching turns any exception from decoding into null, so an unreadable Uri leads to the
    // error dialog rather than a crash; because the key is uri, a new Uri is decoded again.
    val bitmap = remember(uri) {
        runCatching { loadOrientedBitmap(context, uri) }.getOrNull()
    }
    if (bitmap == null) {
        Dialog(onDismissRequest = onCancel) {
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .background(Color(0xFF101010)),
            ) {
                Text("Не открылось фото", color = Color.White)
                TextButton(onClick = onCancel) { Text("Закрыть") }
            }
        }
        // Returning here skips the cropper, so CircleCropBody is only ever called with a non-null
        // bitmap.
        return
    }
    CircleCropBody(bitmap, onCancel, onPickAnother, onCropped)
}

@Composable
private fun CircleCropBody(
    bitmap: Bitmap,
    onCancel: () -> Unit,
    onPickAnother: () -> Unit,
    onCropped: (ByteArray) -> Unit,
) {
    // Converted once per bitmap so that every redraw reuses the same ImageBitmap.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    // The scale is relative to the cover scale computed in the Canvas, so 1 means the short side
    // of the photo exactly fills the circle.
    var userScale by remember { mutableFloatStateOf(1f) }
    // Measured in view pixels from the centered position of the photo.
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Zero until onSizeChanged runs; the gesture handler and the Done button read these values,
    // while the Canvas uses its own size.
    var viewW by remember { mutableFloatStateOf(0f) }
    var viewH by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val ringStroke = with(density) { 2.dp.toPx() }

    /** Pinch‑зум в пределах 1..4 и сдвиг, ограниченный clampCropOffset. */
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        val minSide = min(viewW, viewH) * 0.78f
        // For example, at scale 3.5 a pinch with zoomChange 1.5 gives 5.25, which is clamped to 4;
        // the lower bound of 1 keeps the photo from shrinking below the circle.
        val newScale = (userScale * zoomChange).coerceIn(1f, 4f)
        userScale = newScale
        // The clamp receives the newly applied scale, so the pan limits match the zoom from this
        // same gesture event.
        offset = clampCropOffset(
            offset + panChange,
            newScale,
            bitmap.width,
            bitmap.height,
            minSide,
        )
    }

    /** Полноэкранный диалог без платформенной ширины. */
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The system-bar paddings keep the hint and buttons clear of the status and navigation
        // bars in this full-screen dialog.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF101010))
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged {
                        viewW = it.width.toFloat()
                        viewH = it.height.toFloat()
                    }
                    .transformable(state = transformState),
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Skips drawing while the area is tiny or not yet laid out.
                    if (size.width < 8f || size.height < 8f) return@Canvas
                    val minSide = min(size.width, size.height) * 0.78f
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    // Базовый скейл «cover»: меньшая сторона фото совпадает с диаметром круга.
                    val baseScale = minSide / min(bitmap.width, bitmap.height).toFloat()
                    val effective = baseScale * userScale
                    val drawnW = bitmap.width * effective
                    val drawnH = bitmap.height * effective
                    // Example: a 1000x1600 view gives minSide 780, and a 3000x2000 photo gets
                    // baseScale 0.39, so at userScale 1 it is drawn 1170x780 with left = 500 - 585
                    // = -85 and top = 800 - 390 = 410; the circle of radius 390 then spans exactly
                    // the photo's height.
                    val left = cx - drawnW / 2f + offset.x
                    val top = cy - drawnH / 2f + offset.y
                    drawImage(
                        image = image,
                        dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                        dstSize = IntSize(
                            max(drawnW.roundToInt(), 1),
                            max(drawnH.roundToInt(), 1),
                        ),
                    )
                    val radius = minSide / 2f
                    val path = Path().apply {
                        addOval(Rect(cx - radius, cy - radius, cx + radius, cy + radius))
                    }
                    // ClipOp.Difference clips to everything outside the oval, so the translucent
                    // black rectangle shades only the area around the circle. The restore in
                    // finally removes that clip even if drawing throws, which keeps the ring below
                    // from being clipped away, and the saved draw size is put back as well.
                    val saved = drawContext.size
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.clipPath(path, clipOp = ClipOp.Difference)
                        drawRect(Color(0x99000000))
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = saved
                    }
                    // Drawn after the restore, the ring sits on top of both the photo and the
                    // shade.
                    drawCircle(
                        color = Color.White,
                        radius = radius,
                        center = Offset(cx, cy),
                        style = Stroke(width = ringStroke),
                    )
                }
            }
            Text(
                text = "Подвигай фото в круге, двумя пальцами — крупнее. Так оно встанет в аватар.",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = Color(0xFFDDDDDD),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onCancel) { Text("Отмена") }
                TextButton(onClick = onPickAnother) { Text("Другое фото") }
                Button(
                    onClick = {
                        val minSide = min(viewW, viewH) * 0.78f
                        val data = cropCircleJpeg(
                            bitmap,
                            userScale,
                            offset,
                            viewW,
                            viewH,
                            minSide,
                        )
                        onCropped(data)
                    },
                ) { Text("Готово") }
            }
        }
    }

    // The remembered scale and offset are not keyed on bitmap, so this resets zoom and pan when a
    // new bitmap arrives; without it, a new photo would keep the previous framing.
    LaunchedEffect(bitmap) {
        userScale = 1f
        offset = Offset.Zero
    }
}
