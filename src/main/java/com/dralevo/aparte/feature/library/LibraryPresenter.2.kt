package com.dralevo.aparte.feature.library

import androidx.compose.runtime.internal.StabilityInferred
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageImports
import com.dralevo.aparte.core.storage.PageRepository
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the library's focus, selection, marking, grouping and import decisions.
 */
class LibraryPresenter(
    private val scope: CoroutineScope,
    private val groups: MeetingGroupRepository? = null,
    private val startRecording: (groupId: Long) -> Unit = {},
    private val pages: PageRepository? = null,
    private val imports: PageImports? = null,
    private val access: WriteAccess,
) {
    private val _state = MutableStateFlow(LibraryUiState())

    private var meetings: List<Meeting> = emptyList()
    private var stored: List<Page> = emptyList()
    private var known: List<MeetingGroup> = emptyList()
    private var active: MeetingId? = null

    /** Toggles the focused group unless results are showing; returns whether it did. */
    fun activate(): Boolean {
        val folder = _state.value.folder ?: return false
        // While results are showing, this returns false even if a group is focused.
        if (_state.value.results != null) return false
        toggleGroup(folder)
        return true
    }

    /** Focuses the group [id] if it is known. */
    fun focusFolder(id: Long) {
        if (known.none { it.id == id }) return
        _state.update { it.copy(folder = id) }
    }

    /** Decides which row, if any, the shared cursor is on. */
    private fun focused(state: LibraryUiState, node: LibraryNode) =
        when (node) {
            is LibraryNode.Folder -> state.folder == node.header.id
            is LibraryNode.Item -> state.folder == null && when (val entry = node.entry) {
                is LibraryEntry.MeetingEntry -> entry.row.id == state.selected
                is LibraryEntry.PageEntry -> entry.row.id == state.page
            }
            is LibraryNode.Divider -> false
        }

    /** Moves the cursor to [node]. */
    private fun focus(node: LibraryNode) {
        when (node) {
            is LibraryNode.Folder -> focusFolder(node.header.id)
            is LibraryNode.Item -> when (val entry = node.entry) {
                is LibraryEntry.MeetingEntry -> select(entry.row.id)
                is LibraryEntry.PageEntry -> selectPage(entry.row.id)
            }
            is LibraryNode.Divider -> {}
        }
    }

    /**
     * Marks [id] as the active meeting (null clears it). Only a change to a new active
     * meeting selects it, and only when [reveal] is set.
     */
    fun setActive(id: MeetingId?, reveal: Boolean = true) {
        // This is computed before active is overwritten, so passing the current id again, or null,
        // never selects.
        val started = id != null && id != active
        active = id
        apply(meetings)
        if (started && reveal) select(id)
    }

    /** Updates whether a recording is in progress. */
    fun setRecording(busy: Boolean) {
        _state.update { it.copy(recording = busy) }
    }

    // region Multi-select and bulk actions
    /**
     * Resolves one grid click according to its modifiers: plain, toggle, or range selection.
     */
    fun click(id: MeetingId, toggle: Boolean = false, extend: Boolean = false) {
        val state = _state.value
        val anchor = state.selected
        // Any click leaves the groups view.
        if (state.folder != null) _state.update { it.copy(folder = null) }
        // Shift clicks replace the marks with the inclusive range from the anchor to the clicked row.
        if (extend && anchor != null) {
            val order = state.visible
            val i = order.indexOf(anchor)
            val j = order.indexOf(id)
            // If the anchor or the clicked row is not visible, there is no range to take, so this
            // falls back to a plain selection.
            if (i < 0 || j < 0) {
                select(id); return
            }
            // The range is inclusive in visible order, e.g. visible [a,b,c,d] with anchor b and
            // click d marks {b,c,d}. Clicking the anchor itself gives a one-row range, which
            // leaves no marks.
            val range = order.subList(min(i, j), max(i, j) + 1).toSet()
            _state.update { it.copy(marked = if (range.size > 1) range else emptySet()) }
        } else if (toggle && anchor != null) {
            // cmd-click promotes a plain selection into the first membership of a new mark set.
            var current = state.marked.ifEmpty { setOf(anchor) }
            if (id in current) {
                current = current - id
                // Removing the only marked row is a no-op, not a mark-set exit.
                if (current.isEmpty()) return
                if (id == anchor) {
                    // Unmarking the anchor opens the last visible row that is still marked.
                    val o = state.visible.lastOrNull { it in current }
                    // If no remaining mark is visible, this opens the last mark in set order
                    // instead.
                    open(o ?: current.last(), null)
                }
                // A single remaining mark collapses to no marks, so only sets of two or more rows
                // ever count as marked.
                _state.update {
                    it.copy(marked = if (current.size > 1) current else emptySet())
                }
            } else {
                // The first toggle from a plain selection yields two marks, the anchor and the
                // clicked row.
                current = current + id
                _state.update { it.copy(marked = current) }
            }
        } else {
            select(id)
        }
    }

    /**
     * The meetings a bulk action acts on, in visible order: the marked ones when the clicked row
     * is part of the selection, the clicked row alone otherwise.
     *
     * Marks that are not visible follow the visible ones.
     */
    fun targets(id: MeetingId): List<MeetingId> {
        val state = _state.value
        if (id !in state.marked) return listOf(id)
        val order = state.visible
        // Marks outside the visible list are still acted on, just after the visible ones.
        return order.filter { it in state.marked } +
            state.marked.filter { it !in order }
    }

    /** Moves [id], or the marked meetings when it is among them, into [groupId]. */
    fun moveToGroup(id: MeetingId, groupId: Long?) = moveMeetings(targets(id), groupId);

    /**
     * Files [ids] under [groupId] and clears the marks; an unknown group is ignored.
     */
    fun moveMeetings(ids: List<MeetingId>, groupId: Long?) {
        if (!access.allows()) return
        val store = groups ?: return
        if (ids.isEmpty()) return
        // The group is checked before the marks are cleared, so a rejected move keeps the marks. A
        // null group id always passes this check.
        if (groupId != null && known.none { it.id == groupId }) return
        // The marks clear at once, before any assignment runs. The assignments run one after
        // another in a single coroutine.
        _state.update { it.copy(marked = emptySet()) }
        scope.launch {
            for (meetingId in ids) {
                store.assign(meetingId, groupId)
            }
        }
    }
    // endregion

    // region Pages workspace
    /**
     * Starts a recording in the known group [groupId], unless one is already running.
     */
    fun newRecording(groupId: Long) {
        if (!access.allows(WriteAction.RECORD)) return
        if (_state.value.recording) return
        if (known.none { it.id == groupId }) return
        startRecording(groupId)
    }

    /** Whether a group store is available. */
    val grouping: Boolean get() = groups != null

    /** Whether a page store is available. */
    val writing: Boolean get() = pages != null

    /**
     * Selects the known page [id], clearing the marks and leaving the groups view.
     */
    fun selectPage(id: Long) {
        if (stored.none { it.id == id }) return
        _state.update {
            it.copy(selected = null, results = null, marked = emptySet(), page = id, folder = null)
        }
    }

    /** Whether import is possible: it needs a page store (to file into) and an importer. */
    val importing: Boolean get() = pages != null && imports != null

    /**
     * Whether any of [paths] can be imported.
     */
    fun imports(paths: List<String>): Boolean = imports?.let { i -> paths.any(i::accepts) } ?: false

    /** Hands a drop or picker selection to the importer, into [groupId]'s folder when given one. */
    fun importFiles(paths: List<String>, groupId: Long?): Boolean {
        if (!access.allows(WriteAction.IMPORT)) return false
        val imports = imports ?: return false
        if (pages == null) return false
        // The return inside ifEmpty leaves importFiles itself, so a drop with no acceptable path
        // returns false and launches nothing.
        val files = paths.filter(imports::accepts).ifEmpty { return false }
        // An unknown folder id rejects the import.
        val into =
            groupId?.let { id -> known.find { it.id == id } ?: return false }
        scope.launch { for (path in files) imports.import(path, into) }
        // True only means the files were handed off. The imports are still running in the launched
        // coroutine.
        return true
    }
    // endregion
}
