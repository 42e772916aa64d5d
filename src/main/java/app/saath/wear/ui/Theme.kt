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
        primary = 0xFFE04A33.toInt().c,
        onPrimary = 0xFF170403.toInt().c,
        primaryContainer = 0xFFE04A33.toInt().c,
        onPrimaryContainer = 0xFF170403.toInt().c,
        secondary = 0xFFC3CAD0.toInt().c,
        onSecondary = 0xFF0F1214.toInt().c,
        secondaryContainer = 0xFF20262B.toInt().c,
        onSecondaryContainer = 0xFFEEF1F3.toInt().c,
        tertiary = 0xFFF0B429.toInt().c,
        onTertiary = 0xFF1C1500.toInt().c,
        surfaceContainer = 0xFF181C20.toInt().c,
        surfaceContainerHigh = 0xFF20262B.toInt().c,
        onSurface = 0xFFEEF1F3.toInt().c,
        onSurfaceVariant = 0xFFC3CAD0.toInt().c,
        outline = 0xFF4A545D.toInt().c,
        background = 0xFF0F1214.toInt().c,
        onBackground = 0xFFEEF1F3.toInt().c,
    )

/** Saath dark theme. */
@Composable
fun SaathTheme(content: @Composable () -> Unit) {
    // The scheme colors only the library components inside; the Box below paints the backdrop
    // itself.
    MaterialTheme(colorScheme = scheme) {
        // Uses the same value as scheme.background, so change both together. The hex literal is a
        // Long; toInt keeps its 32 ARGB bits, alpha FF.
        Box(
            modifier = Modifier.fillMaxSize().background(0xFF0F1214.toInt().c),
            contentAlignment = Alignment.TopStart,
        ) {
            // Content is placed at the top-start corner rather than centered.
            content()
        }
    }
}
