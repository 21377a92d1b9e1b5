/*
 * Prepares a picked photo for a round picture. loadOrientedBitmap decodes the photo upright,
 * clampCropOffset keeps the user's drag within bounds while the circle frame is shown, and
 * cropCircleJpeg cuts out the square under the circle and encodes it. Both geometry functions go
 * through coverScale, so any offset that clampCropOffset allows maps to the same photo pixels that
 * cropCircleJpeg later takes.
 */
package ru.garreria.vizmi.ui.photos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Фото из [uri], повёрнутое по EXIF-ориентации так, как его снимали. */
fun loadOrientedBitmap(context: Context, uri: Uri): Bitmap {
    val resolver = context.contentResolver
    val raw = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        ?: error("Не удалось прочитать фото")
    // EXIF is read from a second stream because decoding used up the first. Any failure here,
    // including a null stream, falls back to normal orientation instead of failing the load.
    val degrees = runCatching {
        resolver.openInputStream(uri)!!.use { ExifInterface(it) }
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL).let {
        // Only the three pure rotations change the result; every other orientation value, mirrored
        // ones included, leaves the photo as decoded.
        when (it) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    }
    // With no rotation the decoded bitmap itself is returned.
    if (degrees == 0f) return raw
    val m = Matrix().apply { postRotate(degrees) }
    // The filter flag smooths the rotated pixels, and for 90 and 270 degrees the width and height
    // of the result swap.
    return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
}

/**
 * Масштаб «cover»: меньшая сторона фото равна диаметру круга [minSide], умноженная на [userScale].
 */
private fun coverScale(bmpW: Int, bmpH: Int, minSide: Float, userScale: Float): Float =
    minSide / min(bmpW, bmpH).toFloat() * userScale

/**
 * Сдвиг фото от центра, при котором круг диаметром [minSide] целиком остаётся на фото:
 * по каждой оси не больше половины лишнего размера.
 */
fun clampCropOffset(offset: Offset, userScale: Float, bmpW: Int, bmpH: Int, minSide: Float): Offset {
    val eff = coverScale(bmpW, bmpH, minSide, userScale)
    // Example: a 1000×800 photo with minSide 400 and userScale 1 gives eff 0.5, so maxX = (500 −
    // 400) / 2 = 50 and maxY = (400 − 400) / 2 = 0. The photo can move 50 px sideways and not at
    // all vertically.
    val maxX = max(0f, (bmpW * eff - minSide) / 2f)
    val maxY = max(0f, (bmpH * eff - minSide) / 2f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/**
 * Квадрат под кругом кадра в JPEG 512×512; круглым его делает рамка миниатюры.
 * Экран [viewW]×[viewH] нужен только для проверки, что кадр уже размечен.
 */
fun cropCircleJpeg(
    bitmap: Bitmap,
    userScale: Float,
    offset: Offset,
    viewW: Float,
    viewH: Float,
    minSide: Float,
): ByteArray {
    // Before layout there is no circle yet: the whole short side of the photo is taken.
    val side = if (viewW > 0f && viewH > 0f && minSide > 0f) minSide else min(bitmap.width, bitmap.height).toFloat()
    val eff = coverScale(bitmap.width, bitmap.height, side, userScale)
    // The circle sits at the view centre; the photo centre is moved from it by offset.
    val srcSide = (side / eff).roundToInt().coerceIn(1, min(bitmap.width, bitmap.height))
    // srcSide is the circle's diameter in photo pixels. Example: a 1000×800 photo with side 400,
    // userScale 1 and zero offset gives eff 0.5 and srcSide 800, so left = 500 − 200 / 0.5 = 100
    // and top = 400 − 400 = 0. An offset.x of 50 moves left to 0, and the clamps keep the square
    // inside the photo.
    val left = (bitmap.width / 2f - (offset.x + side / 2f) / eff).roundToInt().coerceIn(0, bitmap.width - srcSide)
    val top = (bitmap.height / 2f - (offset.y + side / 2f) / eff).roundToInt().coerceIn(0, bitmap.height - srcSide)
    val square = Bitmap.createBitmap(bitmap, left, top, srcSide, srcSide)
    // The square is always resized to 512×512, so a crop smaller than that is scaled up.
    val out = Bitmap.createScaledBitmap(square, 512, 512, true)
    return ByteArrayOutputStream().use {
        out.compress(Bitmap.CompressFormat.JPEG, 90, it)
        it.toByteArray()
    }
}
