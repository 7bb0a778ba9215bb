/*
 * Turns Compose drag-and-drop events into a hover flag, optional position reports and a drop
 * callback, with AWT points scaled by density. Entering turns hover on, and exiting, ending or
 * dropping turns it off. A drop reads the AWT transferable and succeeds only when the result is
 * not empty and the drop callback accepts it.
 */
package com.dralevo.aparte.ui.designsystem

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.geometry.Offset
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent

internal class DropHandler(
    var hover: (Boolean) -> Unit,
    var drop: (Transfer, Offset) -> Boolean,
    var density: Float,
    var move: ((Offset) -> Unit)? = null,
) : DragAndDropTarget {
    override fun onEntered(event: DragAndDropEvent) {
        hover(true)
        move?.invoke(location(event))
    }

    override fun onMoved(event: DragAndDropEvent) {
        move?.invoke(location(event))
    }

    override fun onExited(event: DragAndDropEvent) = hover(false)

    override fun onEnded(event: DragAndDropEvent) = hover(false)

    @OptIn(ExperimentalComposeUiApi::class)
    override fun onDrop(event: DragAndDropEvent): Boolean {
        hover(false)
        val transfer = AwtTransfers.read(event.awtTransferable)
        // Short-circuits, so drop is never invoked for an empty transfer.
        return !transfer.empty && drop(transfer, location(event))
    }

    /** The AWT drop point scaled by [density], or [Offset.Unspecified] when the event has none. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun location(event: DragAndDropEvent): Offset {
        val point =
            when (val native = event.nativeEvent) {
                is DropTargetDropEvent -> native.location
                is DropTargetDragEvent -> native.location
                else -> null
            } ?: return Offset.Unspecified
        // An AWT point of (10, 4) at density 2 gives Offset(20, 8).
        return Offset(point.x * density, point.y * density)
    }
}
