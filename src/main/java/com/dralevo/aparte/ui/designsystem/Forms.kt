/*
 * Builds grouped, settings-style form layouts in Compose. FormSection runs a FormScope builder to
 * collect row lambdas, then stacks an optional heading, a rounded filled group with dividers
 * between rows, and an optional footer-and-actions strip. FormRow, FormLinkRow and FormContent are
 * row bodies that share the minimum height and horizontal padding from FormDefaults. FormLinkRow
 * reuses FormRow, adding a full-row press wash, click handling and a trailing chevron. SidebarIcon
 * is a separate tinted glyph tile, and all colours, type and contrast values are read from Mac.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A grouped macOS form section — a column of separated rows in a rounded group, with an optional
 * heading above the group and explanatory text below it. Mirrors the aesthetic of a macOS Settings panel.
 */
@Composable
fun FormSection(
    modifier: Modifier = Modifier,
    header: String? = null,
    footer: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: FormScope.() -> Unit,
) {
    val c = Mac.colors
    // The builder is a plain, non-composable lambda and is not remembered, so it runs again on
    // every recomposition and yields a fresh row list; the collected rows are only invoked later,
    // inside the group column.
    val rows = FormScope().apply(content).rows
    val shape = RoundedCornerShape(FormDefaults.cornerRadius)

    // When a header is given, the whole section is passed through accessibilityGroup with that
    // text; without a header the column gets no extra modifier.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(header?.let { Modifier.accessibilityGroup(it) } ?: Modifier),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        header?.let {
            Heading(
                text = it,
                style = Mac.type.headline.copy(fontWeight = FontWeight.SemiBold),
                color = c.label,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        // With an empty builder no rounded group is drawn at all, so a header- or footer-only
        // section shows no empty card.
        if (rows.isNotEmpty()) {
            // Clipping comes before the background so the fill follows the rounded corners; the
            // border is added only when increased contrast is on.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(FormDefaults.fill)
                    // Increase Contrast adds a hairline border around the group.
                    .then(
                        if (Mac.contrast.increased) Modifier.border(
                            Mac.contrast.hairline,
                            FormDefaults.border,
                            shape,
                        ) else Modifier,
                    ),
            ) {
                // Separators are drawn only between rows: index 0 gets none, so three rows produce
                // two dividers.
                rows.forEachIndexed { index, row ->
                    if (index > 0) HorizontalDivider(Modifier.testTag("form-separator"))
                    // Rows are keyed by their position, so if the builder reorders rows,
                    // remembered state stays with the slot rather than following the row.
                    key(index) { row() }
                }
            }
        }
        // The bottom strip appears when either a footer or actions are present.
        if (footer != null || actions != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted box is emitted even without a footer, so it takes the free width
                // and pushes any actions to the trailing edge.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    footer?.let { Label(it, Mac.type.subheadline, c.secondaryLabel) }
                }
                actions?.let {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { it() }
                }
            }
        }
    }
}

/**
 * A grouped-form row: optional glyph, a leading label and detail, and trailing control slot.
 */
@Composable
fun FormRow(
    label: String,
    detail: String? = null,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    below: (@Composable () -> Unit)? = null,
    control: @Composable RowScope.() -> Unit,
) {
    val c = Mac.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = FormDefaults.rowMinHeight)
            .padding(horizontal = FormDefaults.rowPadding, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon sits in a tagged, top-start box, so tests can find it and a tall icon aligns to
        // the top of its slot.
        icon?.let { Box(Modifier.testTag("form-icon"), contentAlignment = Alignment.TopStart) { it() } }
        // The weighted text column takes whatever width the icon and control leave, so the control
        // stays at the trailing edge; below content stacks under the detail inside this column.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Label(label, Mac.type.body, c.label)
            detail?.let { Label(it, Mac.type.callout, c.secondaryLabel) }
            below?.invoke()
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { control() }
    }
}

/**
 * A grouped-form row whose body opens something — the macOS "row with a chevron" pattern.
 */
@Composable
fun FormLinkRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
) {
    val theme = Mac.theme
    // One remembered interaction source feeds both the clickable and the pressed-state read, so
    // the wash follows real presses across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    // The caller's modifier comes first; the wash is applied before FormRow's own padding, so it
    // fills the full row, and its alpha starts at 0.08 and is adjusted by the contrast setting's
    // fillAlpha.
    FormRow(
        label = label,
        modifier = modifier
            // The whole row is the hit target; the rectangular press wash stays inside the group.
            .focusRing(RectangleShape)
            .background(
                if (isPressed) theme.palette.label.copy(alpha = theme.contrast.fillAlpha(0.08f))
                else Color.Transparent,
            )
            .clickable(
                interactionSource = interaction,
                // ripple suppressed — press state is the wash above.
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        icon = icon,
        control = {
            GlyphIcon(
                glyph = Glyph.CHEVRON_RIGHT,
                tint = theme.palette.tertiaryLabel,
                size = 10.dp,
            )
        },
    )
}

/** A grouped-form row with free-form content, padded and sized like [FormRow]. */
@Composable
fun FormContent(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Uses the same minimum height and padding as FormRow, so free-form rows line up with the
    // labelled rows in a group.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = FormDefaults.rowMinHeight)
            .padding(horizontal = FormDefaults.rowPadding, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

/**
 * A sidebar row glyph over a rounded, tinted tile, hidden from accessibility.
 */
@Composable
fun SidebarIcon(glyph: Glyph, tint: Color, modifier: Modifier = Modifier, size: Dp = 20.dp) {
    // Semantics are cleared on the tile, which hides the tile and its glyph from accessibility; at
    // the default 20dp the corners are 4.8dp (24%) and the glyph is 12.4dp (62%).
    Box(
        modifier = modifier
            .clearAndSetSemantics {}
            .size(size)
            .clip(RoundedCornerShape(size * 0.24f))
            .background(tint),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph takes a colour readable on the tile's tint.
        GlyphIcon(glyph, Mac.contrast.readableOn(tint), size = size * 0.62f)
    }
}
