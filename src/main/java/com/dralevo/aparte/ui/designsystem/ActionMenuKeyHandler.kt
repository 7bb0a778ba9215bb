/*
 * Turns key-down events into navigation over a two-level menu and returns true when it used the
 * key. Three shared states drive it: highlighted is the root row, expanded is the root whose
 * submenu is open (-1 for none), and inner is the row in that submenu (-1 at root level). Up and
 * Down move inner when it is 0 or more, otherwise highlighted.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handling for an [ActionMenu] (hierarchical menu navigation). Arrow keys move the highlight / walk
 * into a submenu; Enter/Space activates (module → first child selected, leaf → picked); Escape dismisses.
 */
internal class ActionMenuKeyHandler(
    private val items: List<MenuItem>,
    private val pick: (MenuItem) -> Unit,
    private val onDismiss: () -> Unit,
    private val expanded: MutableState<Int>,
    private val inner: MutableState<Int>,
    private val highlighted: MutableState<Int>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // This is empty when no submenu is expanded.
        val submenu = items.getOrNull(expanded.value)?.submenu.orEmpty()
        val isKeyDown = event.type == KeyEventType.KeyDown
        return when {
            !isKeyDown -> false
            event.key == Key.DirectionDown -> {
                // Moves are clamped, so with three root items, Down from index 2 stays at 2.
                // Moving among root rows also closes any open submenu.
                if (inner.value >= 0) inner.value = (inner.value + 1).coerceAtMost(submenu.lastIndex)
                else { highlighted.value = (highlighted.value + 1).coerceAtMost(items.lastIndex); expanded.value = -1 }
                true
            }
            event.key == Key.DirectionUp -> {
                if (inner.value >= 0) inner.value = (inner.value - 1).coerceAtLeast(0)
                else { highlighted.value = (highlighted.value - 1).coerceAtLeast(0); expanded.value = -1 }
                true
            }
            event.key == Key.DirectionRight -> {
                // Returns false, leaving the key unused, when highlighted is out of range or the
                // row has no children.
                val module = items.getOrNull(highlighted.value) ?: return false
                if (module.submenu.isNullOrEmpty()) return false
                expanded.value = highlighted.value; inner.value = 0
                true
            }
            event.key == Key.DirectionLeft -> {
                if (expanded.value < 0) return false
                // Both indices go back to -1, so Up and Down move through root rows again.
                expanded.value = -1; inner.value = -1; true
            }
            event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.Spacebar -> {
                // When inner is -1 this is null, so Enter acts on the highlighted root item
                // instead.
                val child = submenu.getOrNull(inner.value)
                when {
                    child != null -> { pick(child); true }
                    else -> items.getOrNull(highlighted.value)?.let { root ->
                        if (!root.submenu.isNullOrEmpty()) { expanded.value = highlighted.value; inner.value = 0; true }
                        else { pick(root); true }
                    } ?: false
                }
            }
            event.key == Key.Escape -> { onDismiss(); true }
            else -> false
        }
    }
}
