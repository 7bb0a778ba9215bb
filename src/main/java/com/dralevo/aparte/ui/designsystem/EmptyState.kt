/*
 * Renders a centered placeholder column for screens with nothing to show: an optional line-drawn
 * glyph, a title, a message and an optional caller-supplied action. When an art value is given,
 * EmptyState opens a fixed canvas, builds one rounded stroke there and hands the canvas, tint and
 * stroke to drawArt. drawArt picks a shape set by the art value and places every point as a
 * fraction of the canvas width, so the glyph scales with ART_SIZE alone. drawArtStar supplies the
 * path for the twinkle shapes.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The one centered empty/placeholder state: an optional hand-drawn monochrome
 * glyph, a title, a message, and an optional action. Title is a heading; the
 * glyph is decorative (cleared from the accessibility tree so it doesn't read
 * as an empty image).
 *
 * @param action optional content slot rendered below the message.
 */
@Composable
fun EmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    art: EmptyArt? = null,
    action: (@Composable () -> Unit)? = null,
) {
    // fillMaxSize with CenterVertically spacing keeps the whole group centered in whatever space
    // the caller gives, with 6dp between children.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (art != null) {
            // The tint is captured here and passed down, so the glyph shares the tertiary label
            // color used by the message text.
            val tint = Mac.colors.tertiaryLabel
            // padding(bottom) comes before size, so the canvas takes 54dp of height but draws in
            // 48dp. Adding the column's 6dp spacing puts 12dp between glyph and title.
            Canvas(
                Modifier
                    .testTag("empty-state-art")
                    .clearAndSetSemantics { }
                    .padding(bottom = 6.dp)
                    .size(ART_SIZE),
            ) {
                // The width is converted from dp inside the draw scope so the line weight holds
                // across densities, e.g. 3px at density 2.
                val stroke = Stroke(
                    width = 1.5.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                )
                drawArt(art, tint, stroke)
            }
        }
        BasicText(
            title,
            style = Mac.type.title3.copy(color = Mac.colors.secondaryLabel, textAlign = TextAlign.Center),
            modifier = Modifier.semantics { heading() },
        )
        BasicText(
            message,
            style = Mac.type.callout.copy(color = Mac.colors.tertiaryLabel, textAlign = TextAlign.Center),
        )
        if (action != null) {
            // This extra 6dp adds to the column spacing, so the action sits 12dp below the
            // message, mirroring the gap above the title.
            Box(Modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
                action()
            }
        }
    }
}

private val ART_SIZE = 48.dp

/** Draws [art] in the square canvas, stroked in [tint] on a 0..1 grid. */
private fun DrawScope.drawArt(art: EmptyArt, tint: Color, stroke: Stroke) {
    // Only the width is read, and y coordinates scale by it too, which relies on the square canvas
    // from ART_SIZE. On a 48dp canvas, 0.5 is the center.
    val w = size.width
    when (art) {
        EmptyArt.RECORDINGS -> {
            // Static mic: capsule body, cradle arc, stand, foot.
            drawRoundRect(
                color = tint, topLeft = Offset(w * 0.37f, w * 0.08f),
                size = Size(w * 0.26f, w * 0.48f), cornerRadius = CornerRadius(w * 0.13f, w * 0.13f), style = stroke,
            )
            // A sweep from 0 to 180 degrees runs clockwise from three o'clock, giving the lower
            // half of the oval. Its lowest point is y 0.72, where the stand begins.
            drawArc(
                color = tint, startAngle = 0f, sweepAngle = 180f, useCenter = false,
                topLeft = Offset(w * 0.23f, w * 0.30f), size = Size(w * 0.54f, w * 0.42f), style = stroke,
            )
            // The stand drops from the arc bottom to 0.88, and the foot crosses it there.
            drawLine(tint, Offset(w * 0.5f, w * 0.72f), Offset(w * 0.5f, w * 0.88f), stroke.width, StrokeCap.Round)
            drawLine(tint, Offset(w * 0.36f, w * 0.88f), Offset(w * 0.64f, w * 0.88f), stroke.width, StrokeCap.Round)
        }
        EmptyArt.SEARCH -> {
            // Static magnifier: ring + handle.
            drawCircle(color = tint, radius = w * 0.26f, center = Offset(w * 0.42f, w * 0.42f), style = stroke)
            // The handle starts at 0.61 because the ring edge along the diagonal is at about 0.42
            // + 0.26 × 0.707 ≈ 0.60. That keeps the handle just outside the ring.
            drawLine(tint, Offset(w * 0.61f, w * 0.61f), Offset(w * 0.86f, w * 0.86f), stroke.width, StrokeCap.Round)
        }
        EmptyArt.CONVERSATION -> {
            // Speech bubble with a tail + three text lines.
            val bubble = Path().apply {
                // Each corner uses a quadratic whose control point is the corner itself, rounding
                // it with a 0.14w inset. The tail leaves the bottom edge at x 0.42, points to
                // (0.24, 0.88) and returns at x 0.26.
                moveTo(w * 0.24f, w * 0.14f); lineTo(w * 0.76f, w * 0.14f)
                quadraticTo(w * 0.90f, w * 0.14f, w * 0.90f, w * 0.28f)
                lineTo(w * 0.90f, w * 0.58f); quadraticTo(w * 0.90f, w * 0.72f, w * 0.76f, w * 0.72f)
                lineTo(w * 0.42f, w * 0.72f); lineTo(w * 0.24f, w * 0.88f); lineTo(w * 0.26f, w * 0.72f)
                lineTo(w * 0.24f, w * 0.72f); quadraticTo(w * 0.10f, w * 0.72f, w * 0.10f, w * 0.58f)
                lineTo(w * 0.10f, w * 0.28f); quadraticTo(w * 0.10f, w * 0.14f, w * 0.24f, w * 0.14f); close()
            }
            drawPath(bubble, color = tint, style = stroke)
            // The three lines shorten (ending at 0.74, 0.66, 0.50) to suggest ragged text.
            drawLine(tint, Offset(w * 0.26f, w * 0.32f), Offset(w * 0.74f, w * 0.32f), stroke.width, StrokeCap.Round)
            drawLine(tint, Offset(w * 0.26f, w * 0.44f), Offset(w * 0.66f, w * 0.44f), stroke.width, StrokeCap.Round)
            drawLine(tint, Offset(w * 0.26f, w * 0.56f), Offset(w * 0.50f, w * 0.56f), stroke.width, StrokeCap.Round)
        }
        EmptyArt.NOTES -> {
            // Notepad with ruled lines.
            drawRoundRect(
                color = tint, topLeft = Offset(w * 0.20f, w * 0.08f),
                size = Size(w * 0.60f, w * 0.84f), cornerRadius = CornerRadius(w * 0.08f, w * 0.08f), style = stroke,
            )
            drawLine(tint, Offset(w * 0.32f, w * 0.30f), Offset(w * 0.68f, w * 0.30f), stroke.width, StrokeCap.Round)
            drawLine(tint, Offset(w * 0.32f, w * 0.44f), Offset(w * 0.68f, w * 0.44f), stroke.width, StrokeCap.Round)
            drawLine(tint, Offset(w * 0.32f, w * 0.58f), Offset(w * 0.68f, w * 0.58f), stroke.width, StrokeCap.Round)
            drawLine(tint, Offset(w * 0.32f, w * 0.72f), Offset(w * 0.54f, w * 0.72f), stroke.width, StrokeCap.Round)
        }
        EmptyArt.INFO -> {
            // Static seal: ring + dot + bar.
            drawCircle(color = tint, radius = w * 0.40f, center = Offset(w * 0.5f, w * 0.5f), style = stroke)
            // No style is passed, so the dot is filled. Its radius follows the stroke width and so
            // stays proportional at any density.
            drawCircle(color = tint, radius = stroke.width * 0.75f, center = Offset(w * 0.5f, w * 0.32f))
            drawLine(tint, Offset(w * 0.5f, w * 0.45f), Offset(w * 0.5f, w * 0.70f), stroke.width, StrokeCap.Round)
        }
        EmptyArt.SOON -> {
            // Two 4-point twinkles.
            drawPath(drawArtStar(w * 0.42f, w * 0.56f, w * 0.34f), tint, style = stroke)
            drawPath(drawArtStar(w * 0.78f, w * 0.20f, w * 0.14f), tint, style = stroke)
        }
    }
}

/**
 * Builds a four-point star from tips at distance r above, right, below and left of (x, y). Each
 * quadratic uses the center as its control point, bending the edges inward into concave sides.
 */
private fun drawArtStar(x: Float, y: Float, r: Float): Path = Path().apply {
    moveTo(x, y - r)
    quadraticTo(x, y, x + r, y)
    quadraticTo(x, y, x, y + r)
    quadraticTo(x, y, x - r, y)
    quadraticTo(x, y, x, y - r)
    close()
}
