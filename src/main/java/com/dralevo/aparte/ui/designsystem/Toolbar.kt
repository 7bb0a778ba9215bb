/*
 * Provides the toolbar building blocks: an icon-only button, a three-slot row, a filled box for
 * grouping buttons, and a title heading that can be made clickable. ToolbarButton shares one
 * interaction source between its hoverable and clickable modifiers and reads hover and press back
 * from it to choose a background wash. It wraps itself in a Tooltip only when tooltip text is
 * given. ToolbarTitle reuses ToolbarHeading, passing its detail as the subtitle and adding the
 * rename click to the modifier. Colors, type and metrics come from Mac and the Radius and Space
 * tokens.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId

/**
 * An icon-only toolbar button: [glyph] in a rounded square of [size] that washes on hover, press and
 * while [selected]. [label] is its accessible name (falling back to [tooltip]); [tooltip], when
 * given, shows on hover. A click is tracked at [element].
 */
@Composable
fun ToolbarButton(
    glyph: Glyph,
    label: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tooltip: String? = null,
    size: Dp = 28.dp,
    iconSize: Dp = 14.dp,
    tint: Color = Mac.colors.secondaryLabel,
    selected: Boolean = false,
    element: ElementId? = null,
) {
    // Read once here and then used for the dark flag, the contrast curve and the accent color
    // below.
    val t = Mac.theme
    // clickable receives whatever tracked builds from element and onClick, not onClick itself.
    val handler = tracked(element, onClick)
    // remember keeps one source across recompositions. Both hoverable and clickable report into
    // it, so the hovered and pressed states below follow the Box's real interactions.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    val shape = RoundedCornerShape(Radius.control)
    // Branch order sets priority. Disabled always gives no wash. Pressed and selected share the
    // strongest wash, so a selected, hovered button stays at 0.14 rather than 0.08. The raw value
    // goes through contrast.fillAlpha before it is used as an alpha.
    val wash = when {
        !enabled -> 0f
        pressed || selected -> 0.14f
        hovered -> 0.08f
        else -> 0f
    }
    // When both label and tooltip are null, no contentDescription is set.
    val name = label ?: tooltip
    // Held as a lambda so the same button can be emitted inside the Tooltip or on its own without
    // repeating the code.
    val button: @Composable () -> Unit = {
        Box(
            modifier
                .size(size)
                .alpha(if (enabled) 1f else 0.4f)
                .focusRing(shape)
                .clip(shape)
                .background((if (t.dark) Color.White else Color.Black).copy(alpha = t.contrast.fillAlpha(wash)))
                .hoverable(source)
                .clickable(interactionSource = source, indication = null, enabled = enabled, role = Role.Button, onClick = handler)
                .semantics {
                    if (name != null) contentDescription = name
                    // Always written, so an unselected button reports selected = false instead of
                    // leaving the property unset.
                    this.selected = selected
                },
            contentAlignment = Alignment.Center,
        ) {
            // While selected, the accent color replaces the caller's tint.
            GlyphIcon(glyph, if (selected) t.palette.accent else tint, size = iconSize)
        }
    }
    // An empty tooltip string still gets a Tooltip; only null skips it.
    if (tooltip != null) Tooltip(tooltip) { button() } else button()
}

/** A toolbar: [leading] items at the start, [center] taking the room between, [trailing] items at the end. */
@Composable
fun ToolbarRow(
    modifier: Modifier = Modifier,
    leading: @Composable RowScope.() -> Unit = {},
    center: @Composable RowScope.() -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
        leading()
        // weight(1f) gives the center row all the width left over, which pushes trailing to the
        // end even when center emits nothing.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
            center()
        }
        trailing()
    }
}

/** A box behind a group of toolbar buttons: [ToolbarGroups.Height] tall, with a faint fill. */
@Composable
fun ToolbarGroup(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The test tag lets tests find each group. The 2dp gap is tighter than ToolbarRow's Space.s
    // spacing.
    Row(
        modifier
            .testTag(ToolbarGroups.TAG)
            .height(ToolbarGroups.Height)
            .background(Mac.colors.label.copy(alpha = ToolbarGroups.FILL_ALPHA), RoundedCornerShape(Radius.control)),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A toolbar's heading: the [title], with the [subtitle] under it when there is one. */
@Composable
fun ToolbarHeading(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    Column(modifier) {
        Label(title, Mac.type.toolbarTitle, maxLines = 1)
        // isNullOrEmpty smart-casts subtitle to String for the call below. A blank string of
        // spaces still draws a line.
        if (!subtitle.isNullOrEmpty()) {
            Label(subtitle, Mac.type.caption, Mac.colors.secondaryLabel, Modifier.testTag(ToolbarHeadings.SUBTITLE), maxLines = 1)
        }
    }
}

/** A toolbar's title with a [detail] line; a click renames it when [onRename] is given. */
@Composable
fun ToolbarTitle(
    title: String,
    modifier: Modifier = Modifier,
    renameLabel: String? = null,
    detail: String? = null,
    onRename: (() -> Unit)? = null,
) {
    // Without onRename, no click handler is added and renameLabel goes unused.
    val rename = if (onRename != null) Modifier.clickable(onClickLabel = renameLabel, onClick = onRename) else Modifier
    // The caller's modifier comes first and the rename click is chained after it.
    ToolbarHeading(title, detail, modifier.then(rename))
}
