package com.dralevo.aparte.feature.meeting

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

// Cited-utterance dims: the width of the cited mark, and the inset and corner radius of the pill
// drawn behind a cited row.
private val CitedMarkWidth = 3.dp
private val CitedRowInset = DpSize(width = 4.dp, height = 2.dp)
private val CitedRowRadius = 4.dp

/** Cited mark: a full-height vertical bar against the left edge. */
private fun Modifier.citedMark(color: Color): Modifier = drawBehind {
    // Fixed 3dp wide whatever the row width; only the height follows the row.
    drawRect(color = color, topLeft = Offset.Zero, size = Size(CitedMarkWidth.toPx(), size.height))
}

/** Inset pill behind a cited row: a fill plus, when [outlined] is set, a 1dp outline. */
private fun Modifier.citedRow(fill: Color, outlined: Boolean, outline: Color): Modifier = drawBehind {
    val dx = CitedRowInset.width.toPx()
    val dy = CitedRowInset.height.toPx()
    // The pill extends past the row bounds by the inset on every side.
    val topLeft = Offset(-dx, -dy)
    // At density 2, a 200x40px row gives dx=8, dy=4 and a 216x48px pill. drawBehind does not clip,
    // so this overflow can paint over neighbouring rows.
    val pillSize = Size(size.width + dx * 2, size.height + dy * 2)
    val radius = CornerRadius(CitedRowRadius.toPx())
    drawRoundRect(color = fill, topLeft = topLeft, size = pillSize, cornerRadius = radius)
    // Drawn after the fill so the outline stays on top; the stroke is centred on the pill edge.
    if (outlined) {
        drawRoundRect(
            color = outline,
            topLeft = topLeft,
            size = pillSize,
            cornerRadius = radius,
            style = Stroke(width = 1.dp.toPx()),
        )
    }
}
