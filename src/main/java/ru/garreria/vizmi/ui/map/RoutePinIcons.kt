/*
 * Draws start and finish markers as bitmaps, each with a text label in a band along the bottom.
 * Each call returns the drawable and the fraction of its height at which it should be anchored.
 * Heights are clamped to 64–180 px and results are cached by kind and clamped height. A cached
 * drawable is returned as the same instance on later calls. The start pin's anchor is fixed, and
 * the finish flag's anchor is recomputed from its geometry.
 */
package ru.garreria.vizmi.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable

/** Иконки старта и финиша маршрута. */
internal object RoutePinIcons {
    private const val PIN_ANCHOR = 0.7f

    /**
     * Keys are "start-<h>" or "finish-<h>" with h already clamped, so out-of-range requests share
     * entries.
     */
    private val cache = HashMap<String, BitmapDrawable>()

    fun start(context: Context, heightPx: Int): Pair<BitmapDrawable, Float> =
        pin(context, "start", heightPx, "Старт", Color.parseColor("#2E7D32"))

    fun finish(context: Context, heightPx: Int): Pair<BitmapDrawable, Float> {
        // For h=100: label 22 px, pole area 78 px, width 66 px, and anchor 73.32/100 ≈ 0.733 at
        // the pole's foot disc.
        val h = heightPx.coerceIn(64, 180)
        val key = "finish-$h"
        val labelH = (h * 0.22f).toInt().coerceAtLeast(16)
        val poleH = h - labelH
        // The anchor is the pole's foot, for a cached icon too.
        cache[key]?.let { return it to poleH * 0.94f / h.toFloat() }

        val w = (poleH * 0.85f).toInt().coerceAtLeast(36)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        val pole = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#37474F")
            strokeWidth = (w * 0.08f).coerceAtLeast(3f)
            strokeCap = Paint.Cap.ROUND
        }
        val px = w * 0.18f
        // The pole stands at 18% of the width and spans 6–92% of the pole area; its foot disc is
        // centred at 94%.
        c.drawLine(px, poleH * 0.06f, px, poleH * 0.92f, pole)
        c.drawCircle(px, poleH * 0.94f, w * 0.10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#263238") })

        // The flag spans from just right of the pole to 92% of the width, and 8–48% of the pole
        // area's height.
        val flag = RectF(px + 2f, poleH * 0.08f, w * 0.92f, poleH * 0.48f)
        drawChecks(c, flag, 4, 3)
        drawLabel(c, "Финиш", w, poleH, h)

        val bd = BitmapDrawable(context.resources, bmp).apply { setBounds(0, 0, w, h) }
        cache[key] = bd
        return bd to (poleH * 0.94f / h.toFloat())
    }

    private fun pin(
        context: Context,
        keyPrefix: String,
        heightPx: Int,
        label: String,
        color: Int,
    ): Pair<BitmapDrawable, Float> {
        val h = heightPx.coerceIn(64, 180)
        val key = "$keyPrefix-$h"
        cache[key]?.let { return it to PIN_ANCHOR }

        // The label band below the pin takes 22% of the height, at least 16 px. h=100 gives a 78 px
        // body and 56 px width, with the tip at y≈72, which matches the 0.7 anchor.
        val labelH = (h * 0.22f).toInt().coerceAtLeast(16)
        val bodyH = h - labelH
        val w = (bodyH * 0.72f).toInt().coerceAtLeast(32)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = w / 2f
        // The head circle's radius is 34% of the width; a triangle from its lower sides to the tip
        // at 92% of the body forms the stem.
        val r = w * 0.34f
        val cy = bodyH * 0.34f
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        val stem = Path().apply {
            addCircle(cx, cy, r, Path.Direction.CW)
            moveTo(cx - r * 0.72f, cy + r * 0.55f)
            lineTo(cx, bodyH * 0.92f)
            lineTo(cx + r * 0.72f, cy + r * 0.55f)
            close()
        }
        c.drawPath(stem, fill)
        c.drawCircle(cx, cy, r * 0.38f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
        drawLabel(c, label, w, bodyH, h)

        val bd = BitmapDrawable(context.resources, bmp).apply { setBounds(0, 0, w, h) }
        cache[key] = bd
        return bd to PIN_ANCHOR
    }

    private fun drawChecks(c: Canvas, r: RectF, cols: Int, rows: Int) {
        val cw = r.width() / cols
        val ch = r.height() / rows
        val a = Paint().apply { color = Color.BLACK }
        val b = Paint().apply { color = Color.WHITE }
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#212121")
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        for (row in 0 until rows) {
            // Cells where row+col is even are black, so the top-left cell is black and colours
            // alternate in both directions.
            for (col in 0 until cols) {
                c.drawRect(
                    r.left + col * cw,
                    r.top + row * ch,
                    r.left + (col + 1) * cw,
                    r.top + (row + 1) * ch,
                    if ((row + col) % 2 == 0) a else b,
                )
            }
        }
        c.drawRect(r, border)
    }

    private fun drawLabel(c: Canvas, text: String, w: Int, top: Int, h: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1A237E")
            textAlign = Paint.Align.CENTER
            // Text size is 16% of the full height, clamped to 22–34 px; h=100 gives 22.
            textSize = (h * 0.16f).coerceIn(22f, 34f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(3f, 0f, 1f, Color.WHITE)
        }
        // The baseline sits 72% down the label band: with top 78 and h=100, that is y≈93.8.
        c.drawText(text, w / 2f, top + (h - top) * 0.72f, p)
    }

}
