package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId

/**
 * Checkbox: a 14 dp rounded box with a checkmark stroke when checked, next to
 * a body-style label.
 *
 * Checked boxes fill with `palette.accent` (or [tint]) and draw a check;
 * unchecked boxes get a faint white (dark) or white (light) fill ringed by a
 * border at least 0.5 dp wide. Built on `Modifier.toggleable`, so the whole
 * label row is the tap target. Dimmed when not `enabled`.
 */
@Composable
fun Checkbox(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /**
     * Optional fill override for the *checked* state; it also colors the
     * unchecked border. `null` (the default) keeps the stock `accent`.
     */
    tint: Color? = null,
    /**
     * When non-null, the change is routed through [trackedFlag] with this id.
     */
    element: ElementId? = null,
) {
    // toggleable gets this returned callback rather than onChange.
    val tracked = trackedFlag(element, onChange)
    val t = Mac.theme
    val c = t.palette
    // The focus ring, clip and border all use this one shape so their corners line up.
    val shape = RoundedCornerShape(3.5.dp)
    // Checked box fill: tint or accent; unchecked is a faint white (dark) or
    // pure-white (light) fill.
    val box: Color = if (checked) tint ?: c.accent
        else if (t.dark) Color.White.copy(alpha = 0.10f) else Color.White
    // The tint colors the border too, but the border is drawn only while unchecked.
    val borderColor: Color = tint ?: if (t.dark) Color.White.copy(alpha = 0.25f)
        else Color.Black.copy(alpha = 0.25f)
    // Without a tint the check is white; with a tint it uses whichever text
    // color contrasts best with the actual fill.
    val check = tint?.let { MacContrast.bestText(box) } ?: Color.White

    // The alpha and toggleable sit on the whole row, so the label dims and takes taps along with
    // the box. The padding comes after toggleable, so it stays inside the tap target.
    Row(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.45f)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = tracked,
            )
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The box: unchecked boxes are ringed by a border.
        Box(
            modifier = Modifier
                // Offset the box 2 dp from the top of the row.
                .padding(top = 2.dp)
                .focusRing(shape)
                .size(14.dp)
                .clip(shape)
                .background(box)
                .then(
                    if (checked) Modifier
                    else Modifier.border(
                        t.contrast.hairline.coerceAtLeast(0.5.dp),
                        borderColor,
                        shape,
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            if (checked) {
                // The 3 dp inset leaves an 8 dp square inside the 14 dp box, so the check's points
                // land at about (0, 4.4), (3.04, 7.2) and (8, 0.8) dp. The round caps reach 0.9 dp
                // past the ends, which stays inside the inset.
                Canvas(Modifier.fillMaxSize().padding(3.dp)) {
                    val p = Path().apply {
                        // Coordinates are fractions of the inset canvas, so the check scales with
                        // the box size.
                        moveTo(0f, size.height * 0.55f)
                        lineTo(size.width * 0.38f, size.height * 0.90f)
                        lineTo(size.width, size.height * 0.10f)
                    }
                    drawPath(
                        p,
                        check,
                        style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        }
        Label(label, t.type.body, Mac.colors.label)
    }
}
