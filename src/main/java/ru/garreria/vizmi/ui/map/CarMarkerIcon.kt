/*
 * Builds top-down car bitmaps for map markers, tinted one way for the user's own car and another
 * way for other cars, and works out the heading to rotate them by. bitmap() makes one source image
 * per tint: it decodes the car_top resource, clears the background that touches the border,
 * recolours the warm body paint and crops the result. If that fails or leaves too few opaque
 * pixels, it draws a simple car instead. drawable() scales that source to the zoom-based size from
 * sizePx() and caches it per tint and size. Both caches are checked without the lock first, then
 * filled under the one shared lock.
 */
package ru.garreria.vizmi.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import java.util.ArrayDeque
import org.osmdroid.views.MapView
import ru.garreria.vizmi.R
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/** Иконка автомобиля для маркера машины (не капля/pin). Тон по цвету — каждый вид отдельно. */
object CarMarkerIcon {

    const val MINE = 0xFFFFC107.toInt()   // своя тачка
    const val OTHER = 0xFFE85D04.toInt()  // чужие

    /**
     * Starts at 11 dp at zoom 12 and adds 2.8 dp per zoom level, clamped to 12–32 dp, then
     * converts to pixels. For example, zoom 15 gives 19.4 dp, which is 38 px at density 2.
     */
    fun sizePx(map: MapView): Int {
        val z = map.zoomLevelDouble
        val dp = (11.0 + (z - 12.0) * 2.8).coerceIn(12.0, 32.0)
        return (dp * map.resources.displayMetrics.density).toInt().coerceAtLeast(12)
    }

    fun drawable(context: Context, sizePx: Int, mine: Boolean): BitmapDrawable {
        val tint = if (mine) MINE else OTHER
        val key = "$tint-$sizePx"
        // Checks the cache, then checks again inside the lock, so a drawable built meanwhile by
        // another caller is reused rather than built twice.
        scaled[key]?.let { return it }
        synchronized(lock) {
            scaled[key]?.let { return it }
            val bmp = scaleKeepRatio(bitmap(context, tint), sizePx)
            val d = BitmapDrawable(context.resources, bmp)
            scaled[key] = d
            // Keeps at most 24 entries by removing the key that comes first in the HashMap's
            // iteration order.
            if (scaled.size > 24) scaled.remove(scaled.keys.first())
            return d
        }
    }

    /**
     * Skips the drawable cache, so each call scales the source again. Only the per-tint source
     * bitmap is shared.
     */
    fun small(context: Context, sizePx: Int = 48, mine: Boolean = true): Bitmap =
        scaleKeepRatio(bitmap(context, if (mine) MINE else OTHER), sizePx)

    /**
     * Gives the initial great-circle bearing in degrees clockwise from north, within [0, 360). For
     * example, moving east along the equator gives y = sin(dLng) and x = 0, so the result is 90.
     */
    fun bearing(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Float {
        val lat1 = Math.toRadians(fromLat)
        val lat2 = Math.toRadians(toLat)
        val dLng = Math.toRadians(toLng - fromLng)
        val y = sin(dLng) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
        var brng = Math.toDegrees(atan2(y, x)).toFloat()
        if (brng < 0) brng += 360f
        return brng
    }

    private fun bitmap(context: Context, tint: Int): Bitmap {
        source[tint]?.let { return it }
        synchronized(lock) {
            source[tint]?.let { return it }
            // runCatching turns any exception while decoding or tinting into null, which makes the
            // code use the drawn car.
            val png = runCatching { fromPng(context, tint) }.getOrNull()
            // A decoded image with 40 or fewer pixels of alpha above 40 counts as empty and is
            // also replaced by the drawn car.
            val opaque = png?.let { if (opaqueCount(it) > 40) it else null }
            val candidate = opaque?.let { cropOpaque(it) } ?: drawnCar(128, tint)
            source[tint] = candidate
            return candidate
        }
    }

    private val lock = Any()
    private val source = HashMap<Int, Bitmap>()
    private val scaled = HashMap<String, BitmapDrawable>()

    /**
     * Масштаб только по длинной стороне с фиксированным размером иконки.
     * Ширину НЕ растягиваем отдельно — иначе маркеры вытягиваются в тонкие полоски.
     */
    private fun scaleKeepRatio(src: Bitmap, longSidePx: Int): Bitmap {
        val w = src.width.coerceAtLeast(1)
        val h = src.height.coerceAtLeast(1)
        // The long side comes out at 1.25 × longSidePx. For example, a 100×200 source with
        // longSidePx 40 gets scale 0.25 and becomes 25×50.
        val scale = longSidePx * 1.25f / max(w, h)
        val outW = (w * scale).toInt().coerceAtLeast(8)
        val outH = (h * scale).toInt().coerceAtLeast(8)
        return Bitmap.createScaledBitmap(src, outW, outH, true)
    }

    /**
     * Crops to the bounding box of pixels with alpha of at least 24, plus a 2 px margin clipped to
     * the image edges.
     */
    private fun cropOpaque(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        var minX = w
        var minY = h
        var maxX = 0
        var maxY = 0
        for (y in 0 until h) {
            for (x in 0 until w) {
                if (Color.alpha(px[y * w + x]) >= 24) {
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }
        // A box that is empty, or only one pixel wide or tall, keeps the uncropped source.
        if (maxX <= minX || maxY <= minY) return src
        val pad = 2
        val x0 = (minX - pad).coerceAtLeast(0)
        val y0 = (minY - pad).coerceAtLeast(0)
        val cw = (maxX - minX + pad * 2 + 1).coerceAtMost(w - x0)
        val ch = (maxY - minY + pad * 2 + 1).coerceAtMost(h - y0)
        return Bitmap.createBitmap(src, x0, y0, cw, ch)
    }

    /**
     * Makes background transparent only where it can be reached from the image border. Dark areas
     * enclosed by the car, such as windows, keep their pixels.
     */
    private fun fromPng(context: Context, body: Int): Bitmap {
        val src = BitmapFactory.decodeResource(context.resources, R.drawable.car_top)
            ?: return drawnCar(128, body)
        val w = src.width
        val h = src.height
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        fun alpha(i: Int) = Color.alpha(pixels[i])
        fun lum(i: Int): Int {
            val p = pixels[i]
            return (Color.red(p) + Color.green(p) + Color.blue(p)) / 3
        }
        // Background means nearly transparent (alpha below 28), or dark (mean channel below 30)
        // with alpha above 16.
        fun isBg(i: Int): Boolean {
            val a = alpha(i)
            if (a < 28) return true
            return lum(i) < 30 && a > 16
        }

        val bgVisited = BooleanArray(pixels.size)
        val bgQueue = ArrayDeque<Int>()
        // seed() starts the fill from border pixels, and walk() extends it to the four in-bounds
        // neighbours. Each pixel is queued at most once because bgVisited is set before it is
        // added.
        fun seed(x: Int, y: Int) {
            val i = y * w + x
            if (!bgVisited[i] && isBg(i)) {
                bgVisited[i] = true
                bgQueue.add(i)
            }
        }
        fun walk(x: Int, y: Int) {
            if (x < 0 || x >= w || y < 0 || y >= h) return
            val i = y * w + x
            if (bgVisited[i] || !isBg(i)) return
            bgVisited[i] = true
            bgQueue.add(i)
        }

        // Фон заливаем от краёв картинки внутрь
        for (x in 0 until w) {
            seed(x, 0)
            seed(x, h - 1)
        }
        for (y in 0 until h) {
            seed(0, y)
            seed(w - 1, y)
        }
        while (bgQueue.isNotEmpty()) {
            val i = bgQueue.removeFirst()
            val x = i % w
            val y = i / w
            walk(x - 1, y); walk(x + 1, y); walk(x, y - 1); walk(x, y + 1)
        }

        val tr = Color.red(body)
        val tg = Color.green(body)
        val tb = Color.blue(body)
        val out = IntArray(pixels.size)

        for (i in pixels.indices) {
            when {
                bgVisited[i] -> out[i] = 0
                else -> {
                    val a = alpha(i)
                    var p = pixels[i]
                    if (isBodyPaint(p, a)) {
                        val l = lum(i) / 255f
                        // Keeps the source shading on the new tint: the shade runs from 0.62 for
                        // black up to 1 for white. For example, a pixel with mean 128 gives a
                        // shade of about 0.81, so a red channel of 200 becomes 162.
                        val shade = (0.62f + 0.38f * l).coerceIn(0.5f, 1f)
                        val rr = (tr * shade).toInt().coerceAtMost(255)
                        val gg = (tg * shade).toInt().coerceAtMost(255)
                        val bb = (tb * shade).toInt().coerceAtMost(255)
                        // Recoloured pixels become fully opaque. All other pixels that are not
                        // background are copied unchanged.
                        p = Color.argb(255, rr, gg, bb)
                    }
                    out[i] = p
                }
            }
        }

        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            setPixels(out, 0, w, 0, 0, w, h)
        }
    }

    /** Заливка корпуса (красный/оранж и т.п.), не тёмные стёкла и не серая тень */
    private fun isBodyPaint(c: Int, a: Int): Boolean {
        // Accepts saturated warm tones: red at least green minus 20, red more than 20 above blue,
        // green above blue, and saturation above 35 on a 0–255 scale. For example, (230, 90, 30)
        // has saturation 221 and passes, while any grey has saturation 0 and fails.
        if (a < 40) return false
        val r = Color.red(c)
        val g = Color.green(c)
        val b = Color.blue(c)
        val maxC = max(r, max(g, b))
        val minC = min(r, min(g, b))
        if (maxC < 50) return false
        val sat = ((maxC - minC) * 255) / maxC
        return r >= g - 20 && r > b + 20 && g > b && sat > 35
    }

    private const val GLASS = 0xFF7EC8F0.toInt()

    private fun opaqueCount(bmp: Bitmap): Int {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return px.count { Color.alpha(it) > 40 }
    }

    /**
     * Fallback car drawn on a square canvas: a rounded body, two glass panels and two small wheel
     * circles at half height. At size 128 the body spans about x 28–100 and y 15–115.
     */
    private fun drawnCar(size: Int, color: Int): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        val glass = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = GLASS }
        val s = size.toFloat()
        val left = s * 0.22f
        val right = s - left
        val top = left * 0.55f
        val bottom = s - left * 0.45f
        canvas.drawRoundRect(RectF(left, top, right, bottom), s * 0.16f, s * 0.16f, body)
        canvas.drawRoundRect(RectF(s * 0.34f, left * 0.75f, s * 0.66f, s * 0.36f), 8f, 8f, glass)
        canvas.drawRoundRect(RectF(s * 0.36f, s * 0.6f, s * 0.64f, s * 0.74f), 6f, 6f, glass)
        val wr = s * 0.055f
        canvas.drawCircle(left + 3f, s * 0.5f, wr, body)
        canvas.drawCircle(right - 3f, s * 0.5f, wr, body)
        return bmp
    }
}
