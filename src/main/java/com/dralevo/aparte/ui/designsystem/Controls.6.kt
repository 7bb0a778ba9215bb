package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId

/** Grouped picker / pop-up button: a control labelled with the current option that opens a
 *  menu of [options]. Picks go through [trackedPick] with [element] and [values] before
 *  reaching [onSelect]. */
@Composable
fun GroupedPicker(
    label: String,
    options: List<PickerOption>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /** Title-bar mode: the current option as plain tappable text with a chevron rather than a
     *  bezeled button. */
    plain: Boolean = false,
    /** Telemetry target id for this picker. */
    element: ElementId? = null,
    /** Values parallel to [options], passed to [trackedPick] along with [element]. */
    values: List<String>? = null,
) {
    // Open state is local to this composable and survives recomposition, and dismissing the menu
    // resets it to false.
    var open by remember { mutableStateOf(false) }
    // Menu items call pick rather than onSelect, so every choice passes through trackedPick with
    // element and values first.
    val pick = trackedPick(element, values, onSelect)
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (plain) {
            // A text + chevron row that opens the same pop-up; it gets the button role and the
            // picker's label as its content description.
            Row(
                Modifier
                    .focusRing(RoundedCornerShape(Radius.control))
                    .clip(RoundedCornerShape(Radius.control))
                    .clickable(role = Role.Button) { open = true }
                    .semantics {
                        contentDescription = label
                    }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                // getOrNull makes an out-of-range selected, such as -1 or one past the end, show
                // empty text instead of throwing.
                Label(options.getOrNull(selected)?.text ?: "", Mac.type.caption, Mac.colors.secondaryLabel, maxLines = 1)
                GlyphIcon(Glyph.CHEVRON_DOWN, tint = Mac.colors.secondaryLabel, size = 8.dp)
            }
        } else {
            // Same empty-text fallback for an out-of-range selected; the appended "▾" marks the
            // bezeled button as a menu.
            PushButton(
                (options.getOrNull(selected)?.text ?: "") + "  ▾",
                onClick = { open = true },
                modifier = Modifier.semantics { contentDescription = label },
            )
        }
        // Rebuilt only when options, selected or pick change, so toggling open reuses the same
        // item list.
        val items = remember(options, selected, pick) { PickerMenus.items(options, selected, pick) }
        ActionMenu(open, items = items, onDismiss = { open = false })
    }
}
