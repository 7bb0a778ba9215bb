package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId

/**
 * A segmented control. The left and right arrow keys move the selection, and each
 * segment is a clickable tab.
 *
 * @param values optional values passed with [element] to the tracked pick.
 */
@Composable
fun SegmentedControl(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = SegmentedControls.height,
    element: ElementId? = null,
    values: List<String>? = null,
) {
    // Both clicks and arrow keys call select, so each pick goes through trackedPick with element
    // and values.
    val select: (Int) -> Unit = trackedPick(element, values, onSelect)
    val t = Mac.theme
    val shape = CircleShape
    val selectedShape = CircleShape
    // Arrow keys step the selection; a step past either end is consumed without selecting.
    val onKeyDown: (KeyEvent) -> Boolean = remember(selected, options, select) {
        handler@{ event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) return@handler false
            val next = when (event.key) {
                Key.DirectionLeft -> selected - 1
                Key.DirectionRight -> selected + 1
                else -> return@handler false
            }
            // Out-of-range steps are dropped: with selected 0, Left gives -1 and nothing is
            // selected; with empty options no step is ever in range.
            if (next in options.indices) {
                select(next)
            }
            // Returning true at either end still consumes the arrow, so the event does not go on
            // to other key handlers.
            true
        }
    }
    // The preview handler sits on the row, so it sees arrows before any focused segment does.
    Row(
        modifier = modifier
            .onPreviewKeyEvent(onKeyDown)
            .height(height)
            .clip(shape)
            .background(if (t.dark) Color.White.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.06f))
            .then(
                if (t.contrast.increased) {
                    Modifier.border(t.contrast.hairline, t.contrast.border(Color.Transparent), shape)
                } else {
                    Modifier
                },
            )
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // If selected is outside options.indices, no segment is drawn as selected.
        options.forEachIndexed { index, label ->
            val isSelected = index == selected
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .focusRing(selectedShape)
                    .clip(selectedShape)
                    .then(
                        if (isSelected) {
                            Modifier
                                .shadow(1.dp, selectedShape)
                                .background(
                                    if (t.dark) Color.White.copy(alpha = 0.28f) else Color.White,
                                    selectedShape,
                                )
                        } else {
                            Modifier
                        },
                    )
                    .clickable(role = Role.Tab) { select(index) }
                    .semantics { this.selected = isSelected }
                    .padding(horizontal = if (height > SegmentedControls.height) 14.dp else 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Label(
                    label,
                    style = if (isSelected) {
                        t.type.body.copy(fontWeight = FontWeight.Medium)
                    } else {
                        t.type.body
                    },
                    color = if (isSelected) t.palette.controlText else t.palette.secondaryLabel,
                    maxLines = 1,
                )
            }
        }
    }
}
