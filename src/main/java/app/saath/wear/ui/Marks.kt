/*
 * Draws two small round emblems in Compose: a fixed mark of two concentric circles under three
 * white round-capped bars, and a pass's lid, a circle filled with the pass's paint with the pass's
 * mark text centred on it. Colours come from Palette as ARGB ints and pass through the c
 * extension.
 */
package app.saath.wear.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.Text
import app.saath.wear.data.PublicPass

/** The mark alone, drawn on a 64-unit grid scaled to the canvas width. */
@Composable
fun MarkOnly(modifier: Modifier = Modifier) {
    Canvas(modifier.size(40.dp)) {
        // k converts grid units to pixels; for an 80px-wide canvas k is 1.25, so radius 29 draws
        // at 36.25px.
        val k = size.width / 64f
        val o = center
        drawCircle(Color(0xFFC9CFD4), radius = 29f * k, center = o)
        drawCircle(Color(0xFFC3301D), radius = 23f * k, center = o)
        val barWidth = 5.5f * k
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
            Color.White, Offset(x1 * k, y1 * k), Offset(x2 * k, y2 * k), barWidth, StrokeCap.Round,
        )
        // The crossbar comes first; both uprights start at its y of 20.5, so their round caps join
        // it.
        line(18f, 20.5f, 46f, 20.5f)
        line(25f, 20.5f, 25f, 43.5f)
        line(39f, 20.5f, 39f, 43.5f)
    }
}

/** A pass's lid: a circle in the pass's paint with its mark centred on it. */
@Composable
fun Lid(pass: PublicPass, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(34.dp)
            .background(Palette.paint(pass.paint).c, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour comes from onPaint for the same paint as the fill.
        Text(
            text = pass.mark,
            color = Palette.onPaint(pass.paint).c,
            style = Type.value,
        )
    }
}
