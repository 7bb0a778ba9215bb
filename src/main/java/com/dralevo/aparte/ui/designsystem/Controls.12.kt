package com.dralevo.aparte.ui.designsystem

import androidx.compose.foundation.focusable
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ScreenId

// Runs a picked action-menu entry, if it is enabled.
private fun actionMenuPick(onDismiss: () -> Unit, screen: ScreenId?, analytics: Analytics, item: MenuItem) {
    // A disabled entry neither closes the menu nor records a click.
    if (!item.enabled) return
    // Close first, then run it. Attribute via the tapped affordance's `element`.
    onDismiss()
    // A click is tracked only when both the entry's element and the screen are known.
    item.element?.let { screen?.let { s -> analytics.track(AnalyticsEvent.ButtonClicked(s, it)) } }
    item.onClick()
}

// Picks a leaf entry; a submenu parent is highlighted and expanded instead.
private fun actionMenuChoose(
    items: List<MenuItem>,
    pick: (MenuItem) -> Unit,
    highlighted: MutableState<Int>,
    expanded: MutableState<Int>,
    i: Int,
) {
    val item = items[i]
    if (item.submenu.isEmpty()) pick(item) else { highlighted.value = i; expanded.value = i }
}

// The composable body of ActionMenu (wraps everything in DisableSelection).
@Composable
private fun ActionMenuContent(
    items: List<MenuItem>,
    highlighted: MutableState<Int>,
    expanded: MutableState<Int>,
    inner: MutableState<Int>,
    choose: (Int) -> Unit,
    focusRequester: FocusRequester,
    pick: (MenuItem) -> Unit,
    onDismiss: () -> Unit,
) {
    DisableSelection {
        // A root row counts as highlighted while hovered or while its submenu is open.
        val isHighlighted = remember(highlighted, expanded) { { i: Int -> i == highlighted.value || i == expanded.value } }
        // Hovering a row highlights it, opens its submenu if it has one, and clears the submenu's highlight.
        val onHover = remember(highlighted, expanded, items, inner) { { i: Int ->
            highlighted.value = i
            // -1 means no submenu is open. Hovering a leaf row closes any open submenu.
            expanded.value = if (items[i].submenu.isNotEmpty()) i else -1
            inner.value = -1
        } }
        // Enter picks the highlighted entry (in the open submenu first), Right opens a submenu,
        // Left closes it, Escape closes the submenu or, at the top level, the whole menu.
        val onKey = remember(items, expanded, inner, highlighted, pick, onDismiss) { { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) {
                // Only KeyDown is handled, so a key's release is never treated as a second press.
                false
            } else when (event.key) {
                Key.Enter, Key.DirectionRight -> {
                    val open = expanded.value
                    // With nothing expanded (-1), the empty list makes the inner-row check fail,
                    // so handling falls to the root rows.
                    val submenu = if (open in items.indices) items[open].submenu else emptyList()
                    val h = highlighted.value
                    // A submenu row is highlighted only when a submenu is open, because no open
                    // submenu yields an empty list here. In that case Enter picks the row, and
                    // Right is consumed without doing anything.
                    if (inner.value in submenu.indices) {
                        if (event.key == Key.Enter) pick(submenu[inner.value])
                        true
                    } else if (h !in items.indices) {
                        // Returning false with no root row highlighted lets the key reach other
                        // handlers.
                        false
                    } else if (items[h].submenu.isNotEmpty()) {
                        expanded.value = h
                        // Opening by keyboard highlights the first submenu row, so a second Enter
                        // picks it.
                        inner.value = 0
                        true
                    } else if (event.key == Key.Enter) {
                        pick(items[h])
                        true
                    } else {
                        false
                    }
                }
                // Left is consumed only while a submenu is open, otherwise it passes on.
                Key.DirectionLeft -> if (expanded.value >= 0) { expanded.value = -1; inner.value = -1; true } else false
                Key.Escape -> {
                    // Escape is always consumed, so it never reaches handlers outside the menu.
                    if (expanded.value >= 0) { expanded.value = -1; inner.value = -1 } else onDismiss()
                    true
                }
                else -> false
            }
        } }
        MenuPanel(
            items,
            isHighlighted,
            onHover,
            choose,
            Modifier.focusRequester(focusRequester).focusable().onPreviewKeyEvent(onKey),
        ) { i ->
            if (i == expanded.value) {
                // Keying on inner keeps the same hover lambda across recompositions.
                Submenu(items[i].submenu, inner.value, remember(inner) { { j: Int -> inner.value = j } }, pick)
            }
        }
    }
}

// The composable body of Submenu: a menu panel with selection disabled.
@Composable
private fun SubmenuContent(items: List<MenuItem>, highlighted: Int, onHover: (Int) -> Unit, onPick: (MenuItem) -> Unit) {
    DisableSelection { MenuPanel(items, { it == highlighted }, onHover, { onPick(items[it]) }) }
}

// Menu rows never take focus themselves.
private fun menuRowFocusProperties(focusProperties: FocusProperties) { focusProperties.canFocus = false }

private fun menuRowSemantics(item: MenuItem, highlighted: Boolean, semantics: SemanticsPropertyReceiver) {
    // Expose the check mark as the selected state.
    semantics.selected = item.checked
    // Mark the highlighted row.
    semantics.menuRowHighlighted = highlighted
}

private fun progressBarSemantics(value: Float, semantics: SemanticsPropertyReceiver) {
    // The value is reported within the range 0f..1f.
    semantics.progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f)
}
