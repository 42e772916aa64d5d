package app.saath.wear.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** One typography system for the whole watch. */
object Type {
    /** small, letter-spaced labels */
    val label = TextStyle(
        fontSize = 12.sp, letterSpacing = 0.6.sp, fontWeight = FontWeight.SemiBold, lineHeight = 14.sp,
    )

    /** compact value/meta */
    val value = TextStyle(
        fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp,
    )

    /** hero number */
    val big = TextStyle(
        fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 46.sp,
    )

    /** body text */
    val body = TextStyle(
        fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp,
    )

    /** title / screen heading */
    val title = TextStyle(
        fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 24.sp,
    )
}
