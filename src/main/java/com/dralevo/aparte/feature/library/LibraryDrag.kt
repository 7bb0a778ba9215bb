package com.dralevo.aparte.feature.library

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Marks this row's own bounds, in root coordinates, as a drop zone for [target] under [key].
 * The bounds are reported again every time the layout is positioned.
 */
fun Modifier.dropZone(
    state: LibraryDragState,
    key: String,
    target: DropTarget,
    edges: Boolean = false,
): Modifier = onGloballyPositioned { state.place(key, target, it.boundsInRoot(), edges) }

/**
 * Makes this composable a drag source.
 *
 * A drag starts only when [payload] yields something to carry; positions are reported to
 * [state] in root coordinates. [onDrop] is handed the payload and the target in one move
 * once the drag ends on a target.
 */
fun Modifier.dragSource(
    state: LibraryDragState,
    payload: () -> DragPayload?,
    onDrop: (DragPayload, DropTarget) -> Unit,
): Modifier = composed {
    // Null until first positioned; until then root passes the local offset through unchanged.
    var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The gesture handler outlives a single composition; reading the latest lambdas keeps it
    // from holding on to whatever was passed at first composition.
    val current by rememberUpdatedState(payload)
    val drop by rememberUpdatedState(onDrop)
    // Maps a local pointer position to root coordinates while this node is attached.
    val root = remember { { local: Offset -> coordinates?.takeIf { it.isAttached }?.localToRoot(local) ?: local } }

    // Keyed on state alone, so a new state restarts gesture detection; changed lambdas do not,
    // which is why they are read through rememberUpdatedState.
    onGloballyPositioned { coordinates = it }.pointerInput(state) {
        detectDragGestures(
            onDragStart = { offset ->
                val dragged = current() ?: return@detectDragGestures
                state.start(dragged, root(offset))
            },
            onDragEnd = {
                state.end()?.let { (dragged, target) -> drop(dragged, target) }
            },
            onDragCancel = state::cancel,
            onDrag = { change, _ ->
                if (state.payload != null) {
                    // Only a drag this state is carrying consumes the pointer change; otherwise
                    // the change is left for other handlers.
                    change.consume()
                    // Positions go to root coordinates so they match the drop zone bounds taken
                    // from boundsInRoot.
                    state.moveTo(root(change.position))
                }
            },
        )
    }
}
