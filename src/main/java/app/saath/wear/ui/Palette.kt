package app.saath.wear.ui

import androidx.compose.ui.graphics.Color
import app.saath.wear.data.Paint

/** App colours as ARGB ints; each paint has a fill colour and a colour for content on it. */
object Palette {
    /**
     * Both whens list every Paint with no else, so a new Paint fails to compile until it has a
     * fill and an on-colour.
     */
    fun paint(p: Paint): Int = when (p) {
        Paint.Vermilion -> 0xFFE04A33.toInt()
        Paint.Turmeric -> 0xFFF0B429.toInt()
        Paint.Leaf -> 0xFF2F9A5C.toInt()
        Paint.Indigo -> 0xFF8293E8.toInt()
        Paint.Rose -> 0xFFD24A86.toInt()
        Paint.Teal -> 0xFF1F9AA1.toInt()
    }

    fun onPaint(p: Paint): Int = when (p) {
        Paint.Vermilion -> 0xFF170403.toInt()
        Paint.Turmeric -> 0xFF1C1500.toInt()
        Paint.Leaf -> 0xFF06130B.toInt()
        Paint.Indigo -> 0xFF070B1F.toInt()
        Paint.Rose -> 0xFF18030C.toInt()
        Paint.Teal -> 0xFF031314.toInt()
    }

    /**
     * The 0xFF… literals are Longs; toInt keeps the low 32 ARGB bits, so opaque colours become
     * negative ints.
     */
    const val GROUND = 0xFF0F1214.toInt()
    const val INK = 0xFFEEF1F3.toInt()
    const val INK_2 = 0xFFC3CAD0.toInt()
    const val INK_3 = 0xFF9AA4AD.toInt()
    const val RULE = 0xFF4A545D.toInt()

    /**
     * These repeat paint(Vermilion) and paint(Turmeric); change both together or they drift apart.
     */
    const val VERMILION = 0xFFE04A33.toInt()
    const val TURMERIC = 0xFFF0B429.toInt()
    const val FOCUS = 0xFF8FA0FF.toInt()

    // Working surfaces above ground, and text on the two named paints.
    const val PANEL = 0xFF181C20.toInt()
    const val PANEL_2 = 0xFF20262B.toInt()
    /**
     * These match onPaint for the same two paints.
     */
    const val ON_VERMILION = 0xFF170403.toInt()
    const val ON_TURMERIC = 0xFF1C1500.toInt()
}

/** An ARGB int as a Compose colour. */
val Int.c: Color get() = Color(this)
