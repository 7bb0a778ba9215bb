/*
 * Maps each AlertKind to a glyph and a theme color. glyph is a plain function, while color reads
 * Mac.colors and so can only be called during composition.
 */
package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Mac

/**
 * Alert look. A glyph + tint per kind: NOTE/IMPORTANT read blue/purple,
 * TIP reads green, WARNING/CAUTION read orange/red.
 */
object AlertLook {

    fun glyph(kind: AlertKind): Glyph = when (kind) {
        AlertKind.TIP -> Glyph.SPARKLES
        // NOTE and IMPORTANT share a glyph, as do WARNING and CAUTION, so only color tells each
        // pair apart.
        AlertKind.NOTE, AlertKind.IMPORTANT -> Glyph.INFO
        AlertKind.WARNING, AlertKind.CAUTION -> Glyph.ALERT
    }

    @Composable
    @ReadOnlyComposable
    fun color(kind: AlertKind): Color {
        val c = Mac.colors
        // No else branch, so a new AlertKind will not compile until it is mapped here.
        return when (kind) {
            AlertKind.NOTE -> c.blue
            AlertKind.IMPORTANT -> c.purple
            AlertKind.TIP -> c.green
            AlertKind.WARNING -> c.orange
            AlertKind.CAUTION -> c.red
        }
    }
}
