/*
 * Wraps composable content in a Wear Material 3 theme built from one fixed top-level color scheme,
 * then paints a full-screen box in the ground color behind it. Because the scheme is a single
 * private value, every call of SaathTheme shares it.
 */
package app.saath.wear.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.wear.compose.material3.ColorScheme
import androidx.wear.compose.material3.MaterialTheme

// Dark palette; colors not set here keep the library defaults.
private val scheme =
    ColorScheme(
        primary = Palette.VERMILION.c,
        onPrimary = Palette.ON_VERMILION.c,
        primaryContainer = Palette.VERMILION.c,
        onPrimaryContainer = Palette.ON_VERMILION.c,
        secondary = Palette.INK_2.c,
        onSecondary = Palette.GROUND.c,
        secondaryContainer = Palette.PANEL_2.c,
        onSecondaryContainer = Palette.INK.c,
        tertiary = Palette.TURMERIC.c,
        onTertiary = Palette.ON_TURMERIC.c,
        surfaceContainer = Palette.PANEL.c,
        surfaceContainerHigh = Palette.PANEL_2.c,
        onSurface = Palette.INK.c,
        onSurfaceVariant = Palette.INK_2.c,
        outline = Palette.RULE.c,
        background = Palette.GROUND.c,
        onBackground = Palette.INK.c,
    )

/** Saath dark theme. */
@Composable
fun SaathTheme(content: @Composable () -> Unit) {
    // The box sits inside the theme, so everything content composes reads its colors from scheme.
    MaterialTheme(colorScheme = scheme) {
        // Uses the same value as scheme.background.
        Box(
            modifier = Modifier.fillMaxSize().background(Palette.GROUND.c),
            contentAlignment = Alignment.TopStart,
        ) {
            // Content is placed inside the filled box, so children without their own alignment
            // start at the top-start corner.
            content()
        }
    }
}
