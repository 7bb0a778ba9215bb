package com.dralevo.aparte.feature.agenda

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import com.dralevo.aparte.ui.designsystem.MacContrast

/** Per-event colouring with contrast-corrected text. */
object CalendarColors {
    /** Minimum contrast ratio for event text. */
    const val TEXT_RATIO = 4.6f

    /**
     * Background alpha for the tint: stronger in dark mode.
     */
    private const val LIGHT_TINT = 0.16f
    private const val DARK_TINT = 0.30f
    private const val STEPS = 20

    /** Parse a provider hex color into a Compose [Color], or null. */
    fun parse(hex: String?): Color? = color(hex)

    /** Translucent background tint of [base] over [surface]. */
    fun tint(base: Color, surface: Color, dark: Boolean): Color =
        base.copy(alpha = if (dark) DARK_TINT else LIGHT_TINT).compositeOver(surface)

    /**
     * Text ink for [base] over [background]: the opaque [base] is shifted toward white (dark) or
     * black (light) in up to [STEPS] steps until it clears [TEXT_RATIO]:1.
     */
    fun ink(base: Color, background: Color, dark: Boolean): Color {
        val toward = if (dark) Color.White else Color.Black
        // Alpha is forced to 1 so contrast is measured on an opaque colour, not the translucent
        // one.
        val hue = base.copy(alpha = 1f)
        var ink = hue
        var i = 0
        // Each step moves 1/20 (5%) further toward white or black; step 20 reaches it exactly. If
        // even that misses TEXT_RATIO, the loop ends there anyway.
        while (MacContrast.ratio(ink, background) < TEXT_RATIO && i < STEPS) {
            i += 1
            ink = lerp(hue, toward, i / STEPS.toFloat())
        }
        return ink
    }

    /**
     * A solid fill's text: pick white or the dark text colour — whichever contrasts more against
     * the solid [fill] (white wins ties).
     */
    fun solidText(fill: Color): Color =
        if (MacContrast.ratio(Color.White, fill) >= MacContrast.ratio(darkText, fill)) Color.White else darkText

    private val darkText = Color(0xFF1D1D1F)

    /**
     * Event colouring: a solid fill when [selected], else a faint tint of the calendar's colour
     * with contrast-corrected text.
     */
    fun event(colors: List<Color>, surface: Color, dark: Boolean, selected: Boolean): EventColors {
        // No colour yet — fall back to a neutral grey so the event always has a colour.
        val base = colors.firstOrNull() ?: Color(0xFF8E8E93)
        return if (selected) {
            // Selected: solid fill with contrasting text, keeping the full colour set as stripes.
            EventColors(base, colors.ifEmpty { listOf(base) }, solidText(base))
        } else {
            val fill = tint(base, surface, dark)
            // Ink is checked against the tinted fill actually drawn, not the bare surface.
            EventColors(fill, colors.ifEmpty { listOf(base) }, ink(base, fill, dark))
        }
    }
}
