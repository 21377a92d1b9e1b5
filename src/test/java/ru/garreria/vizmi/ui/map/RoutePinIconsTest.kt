/*
 * Draws RoutePinIcons' bitmaps and checks two things: the finish anchor stays the same on cached
 * calls, and the start label lands below the pin.
 */
package ru.garreria.vizmi.ui.map

import android.content.Context
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

// Native graphics, so the pin's pixels are really drawn.
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoutePinIconsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun finishAnchorIsTheSameFromTheCache() {
        val first = RoutePinIcons.finish(context, 100).second
        // The second value, the anchor, must match between the first draw and the cached one.
        assertEquals(first, RoutePinIcons.finish(context, 100).second, 1e-6f)
    }

    @Test
    fun startLabelIsDrawnBelowThePin() {
        val bmp = RoutePinIcons.start(context, 180).first.bitmap
        // h=180: the pin body takes the top 141 px, the label band the rest.
        val label = (0 until bmp.height).filter { y ->
            (0 until bmp.width).any { x -> bmp.getPixel(x, y).let { Color.alpha(it) > 200 && Color.blue(it) > Color.green(it) + 40 } }
        }
        assertTrue(label.isNotEmpty() && label.first() >= 141)
    }
}
