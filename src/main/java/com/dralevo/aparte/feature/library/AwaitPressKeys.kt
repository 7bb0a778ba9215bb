package com.dralevo.aparte.feature.library

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed

private suspend fun AwaitPointerEventScope.awaitPressKeys(keys: PressKeys) {
    while (true) {
        // The Initial pass sets the flags before children handle the same press.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Flags change only on press; moves and releases keep the last values.
        if (event.type != PointerEventType.Press) continue
        keys.toggle = event.keyboardModifiers.isMetaPressed
        keys.extend = event.keyboardModifiers.isShiftPressed
    }
}
