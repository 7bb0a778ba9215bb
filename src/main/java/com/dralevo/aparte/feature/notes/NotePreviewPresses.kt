package com.dralevo.aparte.feature.notes

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Watches presses in the `Initial` pass: a secondary (or Ctrl+primary) press opens the menu, and a
 * press outside the attached editor takes the focus.
 */
internal suspend fun AwaitPointerEventScope.notePreviewPresses(
    anchors: Anchors,
    editing: EditingState,
    focus: FocusRequester,
    currentMenu: State<(Offset) -> Unit>,
) {
    while (true) {
        // The Initial pass sees the press before children such as the editor can consume it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Press) continue
        // Only the first pointer's position is used; other pointers in a multi-touch press are
        // ignored.
        val at = event.changes.first().position
        val menu = event.buttons.isSecondaryPressed ||
            (event.buttons.isPrimaryPressed &&
                event.keyboardModifiers.isCtrlPressed)
        if (menu) {
            // Read the current callback, not the one captured when this loop started.
            currentMenu.value(at)
            continue
        }
        val box = anchors.box
        // A detached editor, or one without a spot, counts as absent, so the press takes the
        // focus.
        val editor = editing.editor?.takeIf {
            it.isAttached && editing.spot != null
        }
        val on = box != null && editor != null &&
            box.localBoundingBoxOf(editor).contains(at)
        // Nothing is consumed here, so the press still reaches its usual targets.
        if (!on) focus.requestFocus()
    }
}
