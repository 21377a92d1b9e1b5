/*
 * Draws a flag marker: a pole, a round base and a triangular red cloth on a transparent bitmap
 * whose width is 0.72 of its height. Results are cached by the clamped height, so the cache holds
 * at most 113 entries.
 */
package ru.garreria.vizmi.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Флажок для маркера карты: древко, основание и треугольное полотнище (без «капли» pin). */
object FlagMarkerIcon {
    private val cache = HashMap<Int, BitmapDrawable>()

    fun drawable(
        context: Context,
        heightPx: Int,
    ): BitmapDrawable {
        // The height is clamped before the cache lookup, so any request outside 48–160 px reuses
        // the 48 or 160 entry.
        val h = heightPx.coerceIn(48, 160)
        cache[h]?.let { return it }
        val w = (h * 0.72f).toInt().coerceAtLeast(28)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val stickX = w * 0.22f
        val pole = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#5D4037")
            // For example, h = 100 gives w = 72, a pole at x ≈ 15.8 and a stroke about 6.5 px
            // wide.
            strokeWidth = (w * 0.09f).coerceAtLeast(3f)
            strokeCap = Paint.Cap.ROUND
        }
        val poleTop = h * 0.08f
        val poleBottom = h * 0.92f
        c.drawLine(stickX, poleTop, stickX, poleBottom, pole)

        val base = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3E2723") }
        c.drawCircle(stickX, h * 0.93f, w * 0.12f, base)

        val cloth = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E53935") }
        val flag = Path().apply {
            // The cloth starts 2 px right of the pole's centre line and points right to 92% of the
            // width, between 10% and 36% of the height.
            moveTo(stickX + 2f, h * 0.10f)
            lineTo(w * 0.92f, h * 0.22f)
            lineTo(stickX + 2f, h * 0.36f)
            close()
        }
        c.drawPath(flag, cloth)

        return BitmapDrawable(context.resources, bmp).apply {
            // Bounds are set to the bitmap size so the drawable reports its full extent before
            // anything positions it.
            setBounds(0, 0, w, h)
        }.also { cache[h] = it }
    }
}
