package com.dralevo.aparte.feature.library

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

private suspend fun AwaitPointerEventScope.awaitBlankSecondaryClick(onClick: (Offset) -> Unit) {
    // Never returns; it ends only when the enclosing pointer-input coroutine is cancelled.
    while (true) {
        // The Final pass runs after children have seen the event, so a press they consumed is
        // already marked.
        val event = awaitPointerEvent(PointerEventPass.Final)
        // Presses consumed by a child are skipped, so only presses on blank space count.
        if (event.type != PointerEventType.Press || event.changes.any { it.isConsumed }) continue
        // Ctrl + primary press is treated like a secondary click.
        val ctrlClick =
            event.buttons.isPrimaryPressed && event.keyboardModifiers.isCtrlPressed
        if (event.buttons.isSecondaryPressed || ctrlClick) {
            onClick(event.changes.first().position)
        }
    }
}
