package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Exposes whether the ring is currently drawn. */
val FocusRingShown = SemanticsPropertyKey<Boolean>("FocusRingShown")

var SemanticsPropertyReceiver.focusRingShown: Boolean by FocusRingShown

private val FocusRingWidth = 3.dp

/**
 * The macOS keyboard focus ring: while focused, a band of [FocusRingWidth] is stroked on the
 * shape's outline, outset around the content.
 *
 * With [keyboardOnly] (default) the element can only take focus while Full Keyboard Access is on.
 */
fun Modifier.focusRing(shape: Shape, keyboardOnly: Boolean = true): Modifier = composed {
    // With keyboardOnly false, the element can take focus whether or not Full Keyboard Access is
    // on.
    val fullKeyboardAccess = Mac.accessibility.fullKeyboardAccess
    val color = Mac.colors.focusRing
    var focused by remember { mutableStateOf(false) }
    this
        .semantics { focusRingShown = focused }
        .drawWithContent {
            // Content is drawn first so the ring paints over it.
            drawContent()
            if (focused) {
                val width = FocusRingWidth.toPx()
                // The outline is one ring width larger and shifted back by half a width, so the
                // stroke is centered half a width outside the content and the whole band lies just
                // outside it. At 3dp the band spans -3dp to 0 from each edge.
                val outline = shape.createOutline(
                    Size(size.width + width, size.height + width),
                    layoutDirection,
                    this,
                )
                translate(-width / 2, -width / 2) {
                    drawOutline(outline, color, style = Stroke(width))
                }
            }
        }
        .focusProperties { canFocus = !keyboardOnly || fullKeyboardAccess }
        .onFocusChanged { focused = it.isFocused }
}
