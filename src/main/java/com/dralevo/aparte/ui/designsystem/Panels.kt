package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

/**
 * Renders a floating panel: the rounded panel frame is cut out of the
 * full-bleed surround with an even-odd path, its fill is painted inside and a
 * hairline border drawn around it. The content is then padded by [insets] and
 * clipped to the panel's corner radius.
 *
 * [translucent] asks for a translucent fill, unless the user has reduced
 * transparency.
 */
@Composable
fun Modifier.floatingPanel(
    insets: PanelInsets,
    translucent: Boolean = false,
    surround: Color = Mac.colors.textBackground,
): Modifier {
    val colors = Mac.colors
    val contrast = Mac.contrast
    // Translucency applies only when requested and reduced transparency is off.
    val panel =
        PanelColors.of(
            palette = colors,
            contrast = contrast,
            translucent = translucent && !Mac.accessibility.reduceTransparency,
            surround = surround,
        )
    // At least 1dp, so the border stays visible even when the contrast hairline is thinner or
    // zero.
    val stroke = contrast.hairline.coerceAtLeast(1.dp)
    // The drawing spans the full size because it comes before the padding. The clip comes after
    // the padding, so it rounds only the content.
    return this
        .drawBehind {
            // Worked out at each draw from the current size, so the frame follows resizes.
            val panelFrame = insets.frame(size, density)
            val corner = CornerRadius(Radius.panel.toPx())
            val surround =
                Path().apply {
                    // Even-odd leaves a hole where the two shapes overlap. The surround then
                    // paints only outside the panel, and a translucent fill is not tinted by it.
                    fillType = PathFillType.EvenOdd
                    addRect(size.toRect())
                    addRoundRect(RoundRect(panelFrame, corner))
                }
            drawPath(surround, panel.surround)
            drawRoundRect(color = panel.fill, topLeft = panelFrame.topLeft, size = panelFrame.size, cornerRadius = corner)
            // Drawn last so the border sits above the fill.
            drawRoundRect(
                color = panel.border,
                topLeft = panelFrame.topLeft,
                size = panelFrame.size,
                cornerRadius = corner,
                style = Stroke(width = stroke.toPx()),
            )
        }.padding(start = insets.start, top = insets.top, end = insets.end, bottom = insets.bottom)
        .clip(RoundedCornerShape(Radius.panel))
}
