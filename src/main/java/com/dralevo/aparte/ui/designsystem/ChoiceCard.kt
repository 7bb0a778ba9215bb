/*
 * Draws a selectable option card for radio-style lists. ChoiceCard builds the outer bordered
 * column and routes clicks through trackedSetting into onSelect. RadioDot and ChoiceBadge draw the
 * leading dot and the trailing tag from the same selected flag, so all three change together.
 * Colors, type and contrast come from Mac.theme. The caller owns the selected state and must
 * update it in onSelect for the card to change.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId

/**
 * A radio-style card: a 14dp control beside a headline, an optional badge, and
 * optional detail lines. The card carries `role = Role.RadioButton`.
 */
@Composable
fun ChoiceCard(
    title: String,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    badge: String? = null,
    lines: List<String> = emptyList(),
    enabled: Boolean = true,
    /**
     * Optional analytics element; when set, picking the card is logged together with [value].
     */
    element: ElementId? = null,
    value: String? = null,
) {
    // Clicks call pick rather than onSelect directly, so the optional analytics element and the
    // selection callback share one entry point; value is passed as a lambda rather than a plain
    // string.
    val pick = trackedSetting<Unit>(element, { value }, { onSelect() })
    val theme = Mac.theme
    val colors = theme.palette
    val shape = RoundedCornerShape(FormDefaults.cornerRadius)

    // Modifier order matters: focusRing comes before clip so the clip does not cut it, and clip
    // comes before background and border so both follow the rounded shape. Selected cards replace
    // the hairline with a 2dp accent border; disabled cards fade to 45% and selectable ignores
    // their clicks.
    Column(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.45f)
            .focusRing(shape)
            .clip(shape)
            .background(FormDefaults.fill)
            .border(
                width = if (selected) 2.dp else theme.contrast.hairline,
                color = if (selected) colors.accent else FormDefaults.border,
                shape = shape
            )
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = { pick(Unit) }
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioDot(selected = selected)
            // weight(1f) gives the title all free width, which pushes any badge to the trailing
            // edge.
            Label(
                text = title,
                style = theme.type.headline,
                color = colors.label,
                modifier = Modifier.weight(1f)
            )
            if (badge != null) {
                ChoiceBadge(text = badge, tone = if (selected) colors.accent else colors.secondaryLabel)
            }
        }
        // Each detail line gets its own Label, indented to sit under the title; an empty list adds
        // nothing.
        lines.forEach { line ->
            Label(
                text = line,
                style = theme.type.subheadline,
                color = colors.secondaryLabel,
                modifier = Modifier.padding(start = 22.dp) // 14dp dot + 8dp spacing
            )
        }
    }
}

/** Radio dot, 14dp. */
@Composable
private fun RadioDot(selected: Boolean) {
    val theme = Mac.theme
    val colors = theme.palette
    // Ring color of the unselected dot.
    val fill = if (theme.dark) Color.White.copy(alpha = 0.25f) else Color.Black.copy(alpha = 0.25f)
    // When selected, this is a solid accent disc with a 5dp white center. When unselected, it is
    // transparent with a ring at least 0.5dp wide, so a 0.33dp hairline still draws at 0.5dp.
    Box(
        modifier = Modifier
            .size(14.dp)
            .clip(CircleShape)
            .background(if (selected) colors.accent else Color.Transparent)
            .then(
                if (selected) Modifier
                else Modifier.border(theme.contrast.hairline.coerceAtLeast(0.5.dp), fill, CircleShape)
            ),
        contentAlignment = Alignment.Center
    ) {
        if (selected) {
            Box(
                modifier = Modifier
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(Color.White)
            )
        }
    }
}

/**
 * Small tag tinted with tone, its background alpha taken from contrast.fillAlpha with 0.30 in dark
 * mode and 0.16 in light. Increased contrast adds a 1dp border in the same tone, and the text is
 * kept to one line.
 */
@Composable
private fun ChoiceBadge(text: String, tone: Color) {
    val theme = Mac.theme
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier = Modifier
            .clip(shape)
            .background(tone.copy(alpha = theme.contrast.fillAlpha(if (theme.dark) 0.30f else 0.16f)))
            .then(if (theme.contrast.increased) Modifier.border(1.dp, tone, shape) else Modifier)
            .padding(horizontal = 6.dp, vertical = 1.dp)
    ) {
        Label(
            text = text,
            style = theme.type.caption.copy(fontWeight = FontWeight.SemiBold),
            color = theme.palette.label,
            maxLines = 1
        )
    }
}
