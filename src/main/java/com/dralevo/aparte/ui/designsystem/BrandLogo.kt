/*
 * Draws a small square brand mark on a Compose Canvas, sizing every shape from the canvas's
 * shorter side so the mark scales with the size parameter.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BrandLogo(brand: Brand, modifier: Modifier = Modifier, size: Dp = 18.dp) {
    Canvas(modifier.size(size)) {
        // Shapes fill a square of side s, so on a non-square canvas the extra length of the longer
        // axis stays empty.
        val s = this.size.minDimension
        when (brand) {
            Brand.MICROSOFT -> {
                val gap = s * 0.06f
                // Two squares plus one gap fill the side exactly, e.g. s = 100 gives gap 6 and q
                // 47, with the second column starting at 53.
                val q = (s - gap) / 2f
                val rects = listOf(
                    Offset(0f, 0f) to Color(0xFFF25022),
                    Offset(q + gap, 0f) to Color(0xFF7FBA00),
                    Offset(0f, q + gap) to Color(0xFF00A4EF),
                    Offset(q + gap, q + gap) to Color(0xFFFFB900),
                )
                rects.forEach { (origin, color) ->
                    drawRect(color, topLeft = origin, size = Size(q, q))
                }
            }
            Brand.GOOGLE -> {
                // Insetting the arc bounds by half the stroke keeps the stroke inside the canvas,
                // e.g. s = 100 gives an 80×80 box at (10,10).
                val t = s * 0.20f
                val inset = t / 2f
                val arcSize = Size(s - t, s - t)
                val tl = Offset(inset, inset)
                val stroke = Stroke(width = t)
                // G arcs (blue on the right toward the bar), then the bar.
                drawArc(Color(0xFFEA4335), 200f, 100f, useCenter = false, topLeft = tl, size = arcSize, style = stroke)
                drawArc(Color(0xFFFBBC05), 130f, 70f, useCenter = false, topLeft = tl, size = arcSize, style = stroke)
                drawArc(Color(0xFF34A853), 40f, 90f, useCenter = false, topLeft = tl, size = arcSize, style = stroke)
                // Together the arcs sweep clockwise from -10° to 300°, leaving 300° to 350° open
                // above the bar.
                drawArc(Color(0xFF4285F4), -10f, 50f, useCenter = false, topLeft = tl, size = arcSize, style = stroke)
                // The bar runs from the centre to s - inset/2, e.g. 95 for s = 100.
                drawRect(Color(0xFF4285F4), Offset(s / 2f, s / 2f - t / 2f), Size(s / 2f - inset / 2f, t))
            }
        }
    }
}
