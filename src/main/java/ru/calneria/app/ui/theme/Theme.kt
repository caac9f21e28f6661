/*
 * Gives the app a fixed dark look: one Material 3 color scheme, the shared typography, a
 * text-selection palette, and a few loose colors for chat bubbles and labels. CalneriaTheme wraps
 * content in MaterialTheme with that scheme and typography, then provides the selection colors
 * inside it. The bubble colors are stored as raw Long values, and one of them is turned back into
 * a Color.
 */
package ru.calneria.app.ui.theme

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * The only scheme: CalneriaTheme always applies it, whatever the system dark-mode setting.
 * Background and surface share one color.
 */
private val CalneriaDarkColorScheme = darkColorScheme(
    primary = Color(0xFF7B9EFF),
    onPrimary = Color(0xFF002B75),
    primaryContainer = Color(0xFF003FA5),
    onPrimaryContainer = Color(0xFFD4E0FF),
    secondary = Color(0xFFBFC6DC),
    onSecondary = Color(0xFF293042),
    secondaryContainer = Color(0xFF3F4759),
    onSecondaryContainer = Color(0xFFDBE1F9),
    tertiary = Color(0xFFDCBCE0),
    onTertiary = Color(0xFF3F2844),
    tertiaryContainer = Color(0xFF573E5C),
    onTertiaryContainer = Color(0xFFF9D8FD),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    background = Color(0xFF1A1B1E),
    onBackground = Color(0xFFE3E2E6),
    surface = Color(0xFF1A1B1E),
    onSurface = Color(0xFFE3E2E6),
    surfaceVariant = Color(0xFF44464F),
    onSurfaceVariant = Color(0xFFC5C6D0)
)

/**
 * Holds Compose's packed ULong color bits as a signed Long, not a 0xAARRGGBB integer;
 * Color(x.toULong()) restores the color.
 */
val BubbleSent = Color(0xFF3A4660).value.toLong()
val BubbleSentOn = Color(0xFFFFFFFF).value.toLong()
val BubbleSentLink = Color(0xFFF2C97D).value.toLong()
/**
 * Without this JVM name, both bubbleSentOn and BubbleSentOn would compile to a getter named
 * getBubbleSentOn and clash.
 */
@get:JvmName("getBubbleSentOnColor")
val bubbleSentOn = Color(BubbleSentOn.toULong())

/** The primary blue, and dimmed text for the least important labels. */
val Blue = Color(0xFF7B9EFF)
val TextTertiary = Color(0xFF8F9099)

/**
 * Alpha 0x55 is 85/255, about 33%, so selected text shows through the blue.
 */
private val CalneriaTextSelectionColors = TextSelectionColors(
    handleColor = Color(0xFFFF9800),
    backgroundColor = Color(0x557B9EFF)
)

/**
 * [darkTheme] is accepted for callers that pass it; the theme is dark only.
 */
@Composable
fun CalneriaTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // The provider sits inside MaterialTheme so that its selection colors override the ones
    // MaterialTheme supplies.
    MaterialTheme(
        colorScheme = CalneriaDarkColorScheme,
        typography = CalneriaTypography,
        content = {
            CompositionLocalProvider(
                LocalTextSelectionColors provides CalneriaTextSelectionColors,
                content = content
            )
        }
    )
}
