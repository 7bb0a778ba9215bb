/*
 * Turns key-down events into line-editor actions and returns true when the key is consumed, or
 * false so the text field handles it itself. While slash items are showing, the arrows cycle the
 * shared highlight index and Enter picks the highlighted item. Otherwise the remaining keys become
 * EditEvents sent through emit. Text and selection are read fresh from fieldDelegate on each call.
 */
package com.dralevo.aparte.feature.notes

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

/** Keyboard commands for the line editor: slash-menu navigation, Enter to spawn the next line, Meta+Enter to commit, Escape to cancel, arrows to move between lines. */
internal class LineEditorKeyHandler(
    private val items: List<SlashItem>,
    private val pick: (SlashItem) -> Unit,
    private val emit: (EditEvent) -> Unit,
    private val fieldDelegate: MutableState<TextFieldValue>,
    private val highlightedDelegate: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(key: KeyEvent): Boolean {
        // Key-up events pass through, so each press acts only once.
        if (key.type != KeyEventType.KeyDown) return false

        val text = fieldDelegate.value.text
        val caret = fieldDelegate.value.selection

        if (items.isNotEmpty()) {
            when (key.key) {
                Key.DirectionDown -> {
                    // Wraps past the end: with 3 items, 2 goes to 0.
                    highlightedDelegate.value = (highlightedDelegate.value + 1) % items.size
                    return true
                }
                Key.DirectionUp -> {
                    // Adding size keeps the result non-negative: with 3 items, 0 goes to 2.
                    highlightedDelegate.value = (highlightedDelegate.value - 1 + items.size) % items.size
                    return true
                }
                Key.Enter, Key.NumPadEnter -> {
                    // coerceIn keeps an out-of-range highlight valid: 4 with 3 items picks index
                    // 2.
                    pick(items[highlightedDelegate.value.coerceIn(items.indices)])
                    return true
                }
                else -> Unit
            }
        }

        return when (key.key) {
            Key.Enter, Key.NumPadEnter -> {
                if (key.isMetaPressed) {
                    emit(EditEvent.Commit(text))
                    true
                } else if (key.isShiftPressed || SlashMenu.code(text)) {
                    false
                } else {
                    emit(EditEvent.Next(text))
                    true
                }
            }

            Key.Escape -> {
                emit(EditEvent.Cancel)
                true
            }

            Key.Backspace -> {
                // Backspace on an empty line removes the line instead of deleting a character.
                if (text.isEmpty()) {
                    emit(EditEvent.Remove)
                    true
                } else {
                    false
                }
            }

            Key.DirectionUp -> {
                // Moves up only if the caret is collapsed and has no newline before it, as in
                // "ab|c\nd".
                if (caret.collapsed && '\n' !in text.take(caret.start)) {
                    emit(EditEvent.Move(text, true))
                    true
                } else {
                    false
                }
            }

            Key.DirectionDown -> {
                // Moves down only if the caret is collapsed and has no newline after it.
                if (caret.collapsed && '\n' !in text.drop(caret.end)) {
                    emit(EditEvent.Move(text, false))
                    true
                } else {
                    false
                }
            }

            else -> false
        }
    }
}
