package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Draws [glyph] in [tint] at [size]. The glyph art is not part of the program: each glyph is a
 * placeholder, one solid shape (a circle, a rounded square or a diamond, by the glyph's place in
 * [Glyph]), so glyphs side by side still tell apart.
 */
@Composable
fun GlyphIcon(glyph: Glyph, tint: Color, modifier: Modifier = Modifier, size: Dp = 16.dp) {
    Canvas(modifier.size(size)) {
        val s = this.size.minDimension
        when (glyph.ordinal % 3) {
            0 -> drawCircle(tint, radius = s * 0.4f)
            1 -> drawRoundRect(tint, center - Offset(s * 0.35f, s * 0.35f), Size(s * 0.7f, s * 0.7f), CornerRadius(s * 0.15f))
            else -> drawPath(Path().apply {
                moveTo(center.x, center.y - s * 0.45f)
                lineTo(center.x + s * 0.45f, center.y)
                lineTo(center.x, center.y + s * 0.45f)
                lineTo(center.x - s * 0.45f, center.y)
                close()
            }, tint)
        }
    }
}
