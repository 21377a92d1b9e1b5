/*
 * Picks the app's Material 3 color scheme and its own sale/rejected accent colors from a
 * ColorPalette value and a dark-mode flag, then applies both to the composable content. Each
 * palette has a fixed light and dark lightColorScheme/darkColorScheme pair built from named
 * palette colors and literal ARGB values. Accents travel through the LocalVizmiAccents composition
 * local rather than MaterialTheme. VizmiTheme also paints the system status and navigation bars to
 * match the chosen scheme's background on every successful composition.
 */
package ru.garreria.vizmi.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import ru.garreria.vizmi.data.model.ColorPalette

/**
 * Fallback accents for reads of LocalVizmiAccents.current outside any provider; the values equal
 * TaxiAccents, so such content looks like the TAXI palette. Being a static local, a new provided
 * value invalidates the whole provided subtree instead of tracking individual reads.
 */
val LocalVizmiAccents = staticCompositionLocalOf {
    VizmiAccents(
        sale = lineGreen,
        saleContainer = Color(0xCC0E5A8A),
        onSale = Color.White,
        rejected = lineGreen
    )
}

/**
 * Used for TAXI in both light and dark mode, since VizmiTheme does not branch on darkTheme for
 * this palette.
 */
private val TaxiAccents = VizmiAccents(
    sale = lineGreen,
    saleContainer = Color(0xCC0E5A8A),
    onSale = Color.White,
    rejected = lineGreen
)
/**
 * GO is the only palette with separate light and dark accents: in light mode sale text is goInk on
 * a goYellow container.
 */
private val GoAccentsLight = VizmiAccents(
    sale = goInk,
    saleContainer = goYellow,
    onSale = goInk,
    rejected = goYellow
)
/**
 * Dark GO swaps sale to goYellow, while the container and onSale stay the same as in light mode.
 */
private val GoAccentsDark = VizmiAccents(
    sale = goYellow,
    saleContainer = goYellow,
    onSale = goInk,
    rejected = goYellow
)
/**
 * One set serves both KIWI modes: kiwiGreen text on a kiwiInk container, with sale itself in the
 * deeper kiwiGreenDeep.
 */
private val KiwiAccents = VizmiAccents(
    sale = kiwiGreenDeep,
    saleContainer = kiwiInk,
    onSale = kiwiGreen,
    rejected = kiwiGreen
)
/**
 * One set serves both PINE modes; the container is semi-transparent (alpha 0xCC) like the TAXI
 * one.
 */
private val PineAccents = VizmiAccents(
    sale = pineGreen,
    saleContainer = Color(0xCC1B4332),
    onSale = Color.White,
    rejected = pineGreen
)
/**
 * GRAPHITE is the only set where rejected differs from sale, using graphiteLight instead of
 * graphite.
 */
private val GraphiteAccents = VizmiAccents(
    sale = graphite,
    saleContainer = Color(0xCC1A1A1A),
    onSale = Color.White,
    rejected = graphiteLight
)

/**
 * Slots not named here, such as tertiary and scrim, keep the lightColorScheme defaults, so they do
 * not follow this palette.
 */
private val TaxiLight = lightColorScheme(
    primary = taxiYellowDark,
    onPrimary = ink,
    primaryContainer = Color(0xFFFFF3C4),
    onPrimaryContainer = ink,

    secondary = Color(0xFF6B5E2A),
    onSecondary = Color.White,

    background = Color.White,
    onBackground = ink,

    surface = Color.White,
    onSurface = ink,
    surfaceVariant = Color(0xFFFFF8E7),
    onSurfaceVariant = Color(0xFF5C5346),

    inverseSurface = ink,
    inverseOnSurface = paper,

    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFFFFBF2),
    surfaceContainer = Color(0xFFFFF8E7),
    surfaceContainerHigh = Color(0xFFF7EFD2),
    surfaceContainerHighest = Color(0xFFF0E6C4),

    outline = Color(0xFFB8AD90),

    error = Color(0xFFB3261E),
    onError = Color.White
)

/**
 * Dark counterpart chosen when darkTheme is true; the background is ink, which VizmiTheme also
 * writes into the system bars.
 */
private val TaxiDark = darkColorScheme(
    primary = taxiYellow,
    onPrimary = ink,
    primaryContainer = Color(0xFF5C4B00),
    onPrimaryContainer = taxiYellow,

    secondary = Color(0xFFE6D48A),
    onSecondary = ink,

    background = ink,
    onBackground = paper,

    surface = inkSoft,
    onSurface = paper,
    surfaceVariant = Color(0xFF3A3528),
    onSurfaceVariant = Color(0xFFD4CBB0),

    inverseSurface = paper,
    inverseOnSurface = ink,

    surfaceContainerLowest = Color(0xFF0E0E0E),
    surfaceContainerLow = Color(0xFF1C1C1C),
    surfaceContainer = inkSoft,
    surfaceContainerHigh = Color(0xFF353535),
    surfaceContainerHighest = Color(0xFF424242),

    outline = Color(0xFF8A816C),

    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005)
)
/**
 * PINE light scheme on a pinePaper background; pineNight serves as the inverse surface so inverted
 * elements take the dark scheme's tone.
 */
private val PineLight = lightColorScheme(
    primary = pineGreen,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8F3DC),
    onPrimaryContainer = pineInk,

    secondary = pineBrown,
    onSecondary = Color.White,

    background = pinePaper,
    onBackground = pineInk,

    surface = pinePaper,
    onSurface = pineInk,
    surfaceVariant = Color(0xFFE8DFD0),
    onSurfaceVariant = Color(0xFF5C4E3D),

    inverseSurface = pineNight,
    inverseOnSurface = pinePaper,

    surfaceContainerLowest = Color(0xFFFFFDF8),
    surfaceContainerLow = Color(0xFFF7F1E6),
    surfaceContainer = Color(0xFFEDE4D4),
    surfaceContainerHigh = Color(0xFFE2D5C2),
    surfaceContainerHighest = Color(0xFFD6C7B0),

    outline = Color(0xFFA89078),

    error = Color(0xFFB3261E),
    onError = Color.White
)
/**
 * Uses the lighter pineGreenLight as primary with pineNight text on it, and pineNightSurface
 * doubles as both surface and surfaceContainer.
 */
private val PineDark = darkColorScheme(
    primary = pineGreenLight,
    onPrimary = pineNight,
    primaryContainer = Color(0xFF1B4332),
    onPrimaryContainer = pineGreenLight,

    secondary = Color(0xFFD4A574),
    onSecondary = pineNight,

    background = pineNight,
    onBackground = pinePaper,

    surface = pineNightSurface,
    onSurface = pinePaper,
    surfaceVariant = Color(0xFF3D3228),
    onSurfaceVariant = Color(0xFFD4C4B0),

    inverseSurface = pinePaper,
    inverseOnSurface = pineNight,

    surfaceContainerLowest = Color(0xFF120E0B),
    surfaceContainerLow = Color(0xFF1F1914),
    surfaceContainer = pineNightSurface,
    surfaceContainerHigh = Color(0xFF3A3228),
    surfaceContainerHighest = Color(0xFF4A4034),

    outline = Color(0xFF8A7A68),

    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005)
)
/**
 * Grey-only light scheme; the surface containers step from FA down to CC in even grey shades as
 * the level rises.
 */
private val GraphiteLightScheme = lightColorScheme(
    primary = graphite,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0E0E0),
    onPrimaryContainer = Color(0xFF1C1C1C),

    secondary = Color(0xFF6E6E6E),
    onSecondary = Color.White,

    background = graphitePaper,
    onBackground = Color(0xFF1C1C1C),

    surface = graphitePaper,
    onSurface = Color(0xFF1C1C1C),
    surfaceVariant = Color(0xFFE6E6E6),
    onSurfaceVariant = Color(0xFF4A4A4A),

    inverseSurface = graphiteNight,
    inverseOnSurface = Color(0xFFE8E8E8),

    surfaceContainerLowest = Color(0xFFFAFAFA),
    surfaceContainerLow = Color(0xFFF0F0F0),
    surfaceContainer = Color(0xFFE8E8E8),
    surfaceContainerHigh = Color(0xFFDADADA),
    surfaceContainerHighest = Color(0xFFCCCCCC),

    outline = Color(0xFF8A8A8A),

    error = Color(0xFFB3261E),
    onError = Color.White
)

/**
 * The lowest container is pure black, below graphiteNight, and each higher container level gets
 * lighter.
 */
private val GraphiteDarkScheme = darkColorScheme(
    primary = graphiteLight,
    onPrimary = graphiteNight,
    primaryContainer = Color(0xFF3A3A3A),
    onPrimaryContainer = graphiteLight,

    secondary = Color(0xFFB0B0B0),
    onSecondary = graphiteNight,

    background = graphiteNight,
    onBackground = Color(0xFFE8E8E8),

    surface = graphiteNightSurface,
    onSurface = Color(0xFFE8E8E8),
    surfaceVariant = Color(0xFF2A2A2A),
    onSurfaceVariant = Color(0xFFB8B8B8),

    inverseSurface = Color(0xFFE8E8E8),
    inverseOnSurface = graphiteNight,

    surfaceContainerLowest = Color(0xFF000000),
    surfaceContainerLow = Color(0xFF141414),
    surfaceContainer = graphiteNightSurface,
    surfaceContainerHigh = Color(0xFF2A2A2A),
    surfaceContainerHighest = Color(0xFF3A3A3A),

    outline = Color(0xFF7A7A7A),

    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005)
)
/**
 * GO light scheme: primary is goYellow with goInk on it, and secondary inverts the pair, goInk
 * with goYellow text.
 */
private val GoLight = lightColorScheme(
    primary = goYellow,
    onPrimary = goInk,

    primaryContainer = Color(0xFFFFF0A3),
    onPrimaryContainer = goInk,

    secondary = goInk,
    onSecondary = goYellow,

    background = Color.White,
    onBackground = goInk,

    surface = Color.White,
    onSurface = goInk,
    surfaceVariant = Color(0xFFFFF6C2),
    onSurfaceVariant = Color(0xFF4A4533),

    inverseSurface = goInk,
    inverseOnSurface = goYellow,

    surfaceContainerLowest = Color.White,
    surfaceContainerLow = goPaper,
    surfaceContainer = Color(0xFFFFF3B0),
    surfaceContainerHigh = Color(0xFFFFE97A),
    surfaceContainerHighest = Color(0xFFFFE066),

    outline = Color(0xFFC9B44A),

    error = Color(0xFFB3261E),
    onError = Color.White
)

/**
 * Keeps goYellow as primary and secondary in dark mode, so buttons look the same as in light mode
 * on a goNight background.
 */
private val GoDark = darkColorScheme(
    primary = goYellow,
    onPrimary = goInk,

    primaryContainer = Color(0xFF5C4A00),
    onPrimaryContainer = goYellow,

    secondary = goYellow,
    onSecondary = goInk,

    background = goNight,
    onBackground = Color(0xFFFFF6D4),

    surface = goNightSurface,
    onSurface = Color(0xFFFFF6D4),
    surfaceVariant = Color(0xFF3A3420),
    onSurfaceVariant = Color(0xFFE6D48A),

    inverseSurface = Color(0xFFFFF6D4),
    inverseOnSurface = goNight,

    surfaceContainerLowest = Color(0xFF0A0908),
    surfaceContainerLow = Color(0xFF161412),
    surfaceContainer = goNightSurface,
    surfaceContainerHigh = Color(0xFF2A2618),
    surfaceContainerHighest = Color(0xFF3A341C),

    outline = Color(0xFF8A7A30),

    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005)
)

/**
 * Lime kiwiGreen appears only as text on kiwiInk plates, while filled primary actions use
 * kiwiGreenDeep with white text.
 */
private val KiwiLight = lightColorScheme(
    primary = kiwiGreenDeep,                        // основное действие — глубокий зелёный
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB9F6CA),
    onPrimaryContainer = kiwiInk,
    secondary = kiwiInk,                            // второстепенная кнопка/плашки — тёмно-зелёный
    onSecondary = kiwiGreen,                        //  лайм остаётся только текстом на этих плашках
    background = Color.White,
    onBackground = kiwiInk,
    surface = Color.White,
    onSurface = kiwiInk,
    surfaceVariant = Color(0xFFE3FFEE),
    onSurfaceVariant = Color(0xFF2E4A38),
    inverseSurface = kiwiInk,
    inverseOnSurface = kiwiPaper,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = kiwiPaper,
    surfaceContainer = Color(0xFFDFFBEA),
    surfaceContainerHigh = Color(0xFFC8F5D8),
    surfaceContainerHighest = Color(0xFFA8EBBF),
    outline = Color(0xFF7BC49A),
    error = Color(0xFFB3261E),
    onError = Color.White
)

/**
 * In dark mode the lime itself becomes the primary fill, with kiwiInk text on it.
 */
private val KiwiDark = darkColorScheme(
    primary = kiwiGreen,                            // односторонне: лайм — фон, на нём тёмный текст
    onPrimary = kiwiInk,
    primaryContainer = Color(0xFF0B3D24),
    onPrimaryContainer = kiwiGreen,
    secondary = kiwiGreen,
    onSecondary = kiwiInk,
    background = kiwiNight,
    onBackground = Color(0xFFE8FFEF),
    surface = kiwiNightSurface,
    onSurface = Color(0xFFE8FFEF),
    surfaceVariant = Color(0xFF163324),
    onSurfaceVariant = Color(0xFFB6E6C8),
    inverseSurface = Color(0xFFE8FFEF),
    inverseOnSurface = kiwiNight,
    surfaceContainerLowest = Color(0xFF030805),
    surfaceContainerLow = Color(0xFF0C1A12),
    surfaceContainer = kiwiNightSurface,
    surfaceContainerHigh = Color(0xFF1A3324),
    surfaceContainerHighest = Color(0xFF244632),
    outline = Color(0xFF3D8A5C),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005)
)

/**
 * Root theme wrapper: darkTheme and palette default to a light TAXI look, and the composable
 * content receives both the chosen scheme and the matching accents.
 */
@Composable
fun VizmiTheme(
    darkTheme: Boolean = false,
    palette: ColorPalette = ColorPalette.TAXI,
    content: @Composable () -> Unit
) {
    // The when has no else branch, so it must cover every ColorPalette value; each palette then
    // switches between its dark and light scheme.
    val colorScheme = when (palette) {
        ColorPalette.TAXI -> if (darkTheme) TaxiDark else TaxiLight
        ColorPalette.GO -> if (darkTheme) GoDark else GoLight
        ColorPalette.KIWI -> if (darkTheme) KiwiDark else KiwiLight
        ColorPalette.PINE -> if (darkTheme) PineDark else PineLight
        ColorPalette.GRAPHITE -> if (darkTheme) GraphiteDarkScheme else GraphiteLightScheme
    }
    // Only GO depends on darkTheme here; every other palette returns the same accent set in both
    // modes.
    val accents = when (palette) {
        ColorPalette.TAXI -> TaxiAccents
        ColorPalette.GO -> if (darkTheme) GoAccentsDark else GoAccentsLight
        ColorPalette.KIWI -> KiwiAccents
        ColorPalette.PINE -> PineAccents
        ColorPalette.GRAPHITE -> GraphiteAccents
    }

    val view = LocalView.current
    // When rendered in edit mode (as in layout previews) the window calls are skipped, so the
    // theme can still wrap preview content.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bars are repainted whenever
        // palette or darkTheme changes.
        SideEffect {
            // Requires the view's context to be the Activity itself; any other context type makes
            // this cast throw.
            val window = (view.context as Activity).window
            // Both bars use the scheme background, for example TaxiDark paints them ink and
            // TaxiLight paints them white.
            window.statusBarColor = colorScheme.background.toArgb()
            window.navigationBarColor = colorScheme.background.toArgb()
            val controller = WindowCompat.getInsetsController(window, view)
            // A light bar appearance gives dark icons, so light mode gets dark icons on the white
            // or pale background and dark mode gets light ones.
            controller.isAppearanceLightStatusBars = !darkTheme
            controller.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // The provider wraps MaterialTheme, so content can read MaterialTheme.colorScheme and
    // LocalVizmiAccents.current together and both come from the same palette.
    CompositionLocalProvider(LocalVizmiAccents provides accents) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
