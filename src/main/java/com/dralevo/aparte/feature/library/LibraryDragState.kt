package com.dralevo.aparte.feature.library

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Coordinates an in-progress drag across the tree.
 *
 * Every droppable registers its _bounds_. While a drag is live we hit-test the live
 * [pointer] against the droppable bounds and ask the screen's [rules] whether that
 * combination is legal - so the indicator and the drop always agree, and a forbidden
 * drop simply never glows.
 */
@Stable
class LibraryDragState {
    /** The item in flight, or null when no drag is active. */
    var payload by mutableStateOf<DragPayload?>(null)
        private set

    /** The pointer position of the active drag. */
    var pointer by mutableStateOf(Offset.Zero)
        private set

    /** Decides whether [DragPayload] may land on [DropTarget]. Set per screen, from its model. */
    var rules: (DragPayload, DropTarget) -> Boolean = { _, _ -> true }

    private val zones = mutableStateMapOf<String, Zone>()

    /** The drop target currently under the pointer, if the drag may be dropped there. */
    val hovered: DropTarget?
        get() {
            val dragged = payload ?: return null
            // If bounds overlap, whichever zone the map yields first wins.
            val zone = zones.values.firstOrNull { it.bounds.contains(pointer) } ?: return null
            val target = target(dragged, zone)
            // A forbidden target becomes null, so it never highlights and end() reports a miss.
            return target?.takeIf { accepts(it) }
        }

    /**
     * Whether [target] may receive the current drag.
     *
     * Meetings, pages and external files may land on any folder or the flat area;
     * a dragged group defers to [rules].
     */
    fun accepts(target: DropTarget): Boolean =
        when (val dragged = payload) {
            null -> false
            is DragPayload.Meetings, is DragPayload.Page, is DragPayload.Files -> {
                // Before and After are rejected here, so only groups can be placed among siblings.
                target is DropTarget.Group || target is DropTarget.Ungrouped
            }
            is DragPayload.Group -> rules(dragged, target)
        }

    /**
     * Resolve the hovered zone to the target it represents. Dropping a *folder* on the
     * vertical middle of a row nests it; dropping near the top or bottom places it
     * _among_ that folder's siblings instead.
     */
    private fun target(dragged: DragPayload, zone: Zone): DropTarget? {
        val plain = zone.target
        // Only a group dragged onto an edge-enabled group zone is split into bands; every other
        // case returns the zone's own target, which may be null.
        if (dragged !is DragPayload.Group || !zone.edges || plain !is DropTarget.Group) {
            return plain
        }

        // For a 40px row, band = 10: the top 10px give Before, the bottom 10px give After, and the
        // middle 20px nest into the folder.
        val band = (zone.bounds.bottom - zone.bounds.top) / EDGE_PARTS
        return when {
            pointer.y < zone.bounds.top + band -> DropTarget.Before(plain.id)
            pointer.y > zone.bounds.bottom - band -> DropTarget.After(plain.id)
            else -> plain
        }
    }

    /** Begins tracking [dragged], grabbed at position [at]. */
    fun start(
        dragged: DragPayload,
        at: Offset,
    ) {
        payload = dragged
        pointer = at
    }

    /** Moves the live pointer; recomputation of [hovered] is reactive. */
    fun moveTo(at: Offset) {
        pointer = at
    }

    /** Ends the drag and returns what was dropped where, or null for a miss. */
    fun end(): Pair<DragPayload, DropTarget>? {
        val dragged = payload
        // Read hovered before clearing payload, since hovered yields null once no drag is active.
        val target = hovered
        payload = null
        return if (dragged != null && target != null) dragged to target else null
    }

    /** Abandons the drag without dropping. */
    fun cancel() {
        // The pointer is left as is; hovered is null without a payload.
        payload = null
    }

    /**
     * An external file is hovering the window. It becomes a payload so the existing
     * highlighting fires unchanged.
     */
    fun hoverFiles(
        label: String,
        at: Offset,
    ) {
        // Never clobber something the user is already dragging inside the app.
        if (payload != null && payload !is DragPayload.Files) return
        // A repeated hover replaces the Files payload, refreshing its label.
        payload = DragPayload.Files(label)
        pointer = at
    }

    /** The file drag left the window. */
    fun leaveFiles() {
        if (payload is DragPayload.Files) payload = null
    }

    /** Where [at] would file an external drop, or null to leave it filed nowhere. */
    fun filesTarget(at: Offset): DropTarget? {
        val zone = zones.values.firstOrNull { it.bounds.contains(at) } ?: return null
        val target = zone.target ?: return null
        // This ignores payload and rules; it only reads zones and never splits folder rows into
        // Before or After.
        return target.takeIf { it is DropTarget.Group || it is DropTarget.Ungrouped }
    }

    /** Registers (or updates) a droppable region, keyed so it can be retired. */
    fun place(
        key: String,
        target: DropTarget,
        bounds: Rect,
        edges: Boolean = false,
    ) {
        // Placing under an existing key replaces that zone.
        zones[key] = Zone(target, bounds, edges)
    }

    /** Retires a droppable that left the tree. */
    fun remove(key: String) {
        zones.remove(key)
    }

    private companion object {
        /**
         * How many parts a folder row splits into top to bottom - one either way is
         * "between", the rest is "into".
         */
        const val EDGE_PARTS = 4f
    }
}
