package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// One menu row: check mark, glyph, labels, tag and submenu arrow, with hover,
// highlight and pick handling.
@Composable
private fun MenuRow(
    item: MenuItem,
    checks: Boolean,
    highlighted: Boolean,
    onHover: () -> Unit,
    onPick: () -> Unit,
) {
    val t = Mac.theme
    val c = t.palette
    // The same source feeds hoverable and clickable. With indication null, the background below is
    // the only hover or press feedback.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Keyed on hovered, so onHover runs once each time the pointer enters the row. Leaving the row
    // restarts the effect but calls nothing.
    LaunchedEffect(hovered) { if (hovered) onHover() }
    val fg =
        when {
            // Disabled comes before destructive, so a disabled destructive item is drawn in
            // tertiaryLabel, not red.
            !item.enabled -> c.tertiaryLabel
            item.destructive -> c.red
            else -> c.label
        }
    // A disabled row never shows the highlight fill, even when highlighted is true.
    val active = item.enabled && (highlighted || hovered)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 24.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(
                when {
                    !active -> Color.Transparent
                    t.dark -> Color.White.copy(alpha = t.contrast.fillAlpha(0.10f))
                    else -> Color.Black.copy(alpha = t.contrast.fillAlpha(0.07f))
                },
            )
            .hoverable(source)
            .focusProperties { canFocus = false }
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = item.enabled,
                role = Role.Button,
                onClick = onPick,
            )
            .semantics(mergeDescendants = false) {
                // Semantics report highlighted, not hover.
                selected = highlighted
                if (!item.enabled) disabled()
            }
            .padding(start = if (checks) 6.dp else 10.dp, end = if (item.submenu.isEmpty()) 12.dp else 8.dp),
        Arrangement.Start,
        // Top-anchor a two-line (label + detail) row; single-line rows stay centered.
        verticalAlignment = if (item.detail == null) Alignment.CenterVertically else Alignment.Top,
    ) {
        // When checks is true, the 18dp slot is kept on every row, checked or not, so labels line
        // up down the menu.
        if (checks) Box(Modifier.width(18.dp)) { if (item.checked) Label("✓", t.type.body, fg) }
        // In a two-line row the content is top-aligned, so the glyph gets 8dp of top padding to
        // sit level with the headline.
        item.glyph?.let { g ->
            GlyphIcon(
                g,
                fg,
                Modifier.padding(top = if (item.detail == null) 0.dp else 8.dp, end = 10.dp),
                size = 16.dp,
            )
        }
        // A row with a detail stacks the label over the subhead; a plain row
        // keeps the single one-line label.
        val detail = item.detail
        if (detail == null) {
            Label(item.text, t.type.body, fg, Modifier.weight(1f), maxLines = 1)
        } else {
            Column(
                Modifier.weight(1f).padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Label(item.text, t.type.headline, fg, maxLines = 1)
                // The detail line follows enabled only and ignores destructive.
                Label(detail, t.type.subheadline, if (item.enabled) c.secondaryLabel else c.tertiaryLabel)
            }
        }
        // Optional category tag.
        item.tag?.let { TagPill(it, Modifier.padding(start = 12.dp)) }
        if (item.submenu.isNotEmpty()) Label("▸", t.type.body, c.secondaryLabel, Modifier.padding(start = 12.dp))
    }
}
