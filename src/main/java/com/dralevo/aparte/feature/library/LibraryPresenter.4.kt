package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingGroups
import com.dralevo.aparte.core.storage.tree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LibraryPresenter(
    private val scope: CoroutineScope,
    private val groups: MeetingGroupRepository?,
    private val access: WriteAccess,
) {

    private val _state = MutableStateFlow(LibraryUiState())
    val state: StateFlow<LibraryUiState> = _state

    private var known: List<MeetingGroup> = emptyList()

    /** Uncollapse every folder on the path to [id], one after another. */
    private suspend fun expand(id: Long?) {
        val store = groups ?: return
        id ?: return
        val tree = tree(known)
        tree.path(id).forEach { folder ->
            if (known.firstOrNull { it.id == folder }?.collapsed == true) {
                store.setCollapsed(folder, false)
            }
        }
    }

    // ── Groups ───────────────────────────────────────────────────
    /** Open the rename sheet for a group. */
    fun startRenameGroup(id: Long) {
        if (!allows(access)) return
        val group = known.firstOrNull { it.id == id } ?: return
        _state.update { it.copy(sheet = LibrarySheet.GroupName(id, group.name)) }
    }

    /** Save the name from the rename sheet. A name that cleans to nothing is
     * ignored. */
    fun confirmGroupName(text: String) {
        if (!allows(access, WriteAction.EDIT)) return
        val sheet = _state.value.sheet as? LibrarySheet.GroupName ?: return
        val store = groups ?: return
        val name = MeetingGroups.clean(text) ?: return
        _state.update { it.copy(sheet = null) }
        scope.launch {
            store.rename(sheet.id, name).fold(
                onSuccess = { updated ->
                    known = known.map { if (it.id == sheet.id) updated else it }
                    _state.update { it.copy(groups = known) }
                },
                onFailure = {
                    known = known.map { if (it.id == sheet.id) it.copy(name = sheet.currentName) else it }
                    _state.update { it.copy(groups = known) }
                },
            )
        }
    }

    /** Open the delete sheet for a group. */
    fun startDeleteGroup(id: Long) {
        if (!allows(access)) return
        val group = known.firstOrNull { it.id == id } ?: return
        val store = groups ?: return
        scope.launch {
            // A failed recording check counts as not recording.
            val recording = store.isRecording(id).getOrDefault(false)
            _state.update { it.copy(sheet = LibrarySheet.DeleteGroup(id, group.name, recording)) }
        }
    }

    fun confirmDeleteGroup() {
        if (!allows(access)) return
        val sheet = _state.value.sheet as? LibrarySheet.DeleteGroup ?: return
        // A group that reported recording is never deleted from this sheet.
        if (sheet.recording) return
        val store = groups ?: return
        _state.update {
            it.copy(
                sheet = null,
                folder = if (it.folder == null || tree(known).subtree(sheet.id).contains(it.folder)) null else it.folder,
            )
        }
        scope.launch {
            store.delete(sheet.id).fold(
                onSuccess = { known = known.filterNot { g -> g.id == sheet.id } },
                onFailure = { e ->
                    _state.update {
                        // An existing hint is kept. Only a NotSignedInException adds its message,
                        // and other failures leave the hint as it was.
                        it.copy(hint = if (it.hint != null) it.hint else (e as? NotSignedInException)?.message)
                    }
                },
            )
            // This runs after either outcome, so state always gets known as it stands, which is
            // unchanged on failure.
            _state.update { it.copy(groups = known) }
        }
    }

    /** Change a group's colour. */
    fun setGroupColor(id: Long, colorIndex: Int?) {
        if (!allows(access)) return
        val store = groups ?: return
        scope.launch {
            applyGroup(id, store.setColorIndex(id, colorIndex))
        }
    }

    /** Toggle a group's private numbering. */
    fun togglePrivateNumbers(id: Long) {
        if (!allows(access)) return
        val store = groups ?: return
        val group = known.firstOrNull { it.id == id } ?: return
        scope.launch {
            applyGroup(id, store.setPrivateNumbers(id, !group.privateNumbers))
        }
    }

    /** Toggle a group's collapsed state and persist. */
    fun toggleGroup(id: Long) {
        val store = groups ?: return
        val group = known.firstOrNull { it.id == id } ?: return
        scope.launch {
            applyGroup(id, store.setCollapsed(id, !group.collapsed))
        }
    }

    /** Move a group [step] places among its siblings, clamped to the ends. */
    fun moveGroup(id: Long, step: Int) {
        if (!allows(access)) return
        val order = siblingsOf(id)
        val from = order.indexOf(id).takeIf { it >= 0 } ?: return
        // The move is clamped to the ends, so from 1 with step -5 it lands at 0. A step that
        // leaves it in place writes nothing.
        val target = (from + step).coerceIn(0, order.lastIndex)
        if (target == from) return
        // The insert index is used on a list already one shorter. Moving B by 2 in [A, B, C, D]
        // removes it to leave [A, C, D], then adds it at 3, giving [A, C, D, B].
        reorder(order.toMutableList().also { it.add(target, it.removeAt(from)) })
    }

    /** May `dragged` land on `target`? Anything but a folder may land on a group
     * or on Ungrouped; a folder never lands on itself and only where
     * [canMoveFolder] allows its new parent. */
    fun canDrop(dragged: DragPayload, target: DropTarget): Boolean = when (dragged) {
        is DragPayload.Group -> {
            val tree = tree(known)
            when (target) {
                is DropTarget.Group -> target.id != dragged.id && canMoveFolder(dragged.id, target.id)
                is DropTarget.Before -> target.id != dragged.id && tree.ids.contains(target.id) &&
                    canMoveFolder(dragged.id, tree.parentOf(target.id))
                is DropTarget.After -> target.id != dragged.id && tree.ids.contains(target.id) &&
                    canMoveFolder(dragged.id, tree.parentOf(target.id))
                DropTarget.Ungrouped -> canMoveFolder(dragged.id, null)
            }
        }
        else -> target is DropTarget.Group || target is DropTarget.Ungrouped
    }

    /** Land a folder on a hit-zone. `Group` nests it at the end, `Before`/`After`
     * insert it in a parent's order, and `Ungrouped` makes it a root folder. */
    fun dropFolder(id: Long, target: DropTarget) {
        if (!allows(access)) return
        val store = groups ?: return
        // The drop is checked again here because a caller may skip canDrop.
        if (!canDrop(DragPayload.Group(id, ""), target)) return
        val tree = tree(known)
        val parentId: Long? = when (target) {
            is DropTarget.Group -> target.id
            is DropTarget.Before -> tree.parentOf(target.id)
            is DropTarget.After -> tree.parentOf(target.id)
            DropTarget.Ungrouped -> null
        }
        val anchor = (target as? DropTarget.Before)?.id ?: (target as? DropTarget.After)?.id
        // Dropping the folder out first stops it from being counted twice when it moves within its
        // own parent.
        val siblings = tree.childrenOf(parentId).filter { it != id }
        val newOrder = if (anchor == null) siblings + id else {
            // The index is taken in a list that no longer holds the dragged folder, and After adds
            // one. With siblings [A, B, C], dropping After B gives 2 and the order [A, B, id, C].
            val at = siblings.indexOf(anchor) + if (target is DropTarget.After) 1 else 0
            siblings.toMutableList().also { it.add(at.coerceIn(0, it.size), id) }
        }
        scope.launch {
            // A failed setParent is turned into an empty list by recoverCatching, so renumber
            // still runs. Only a renumber failure reaches onFailure, and on success the list from
            // renumber replaces known.
            store.setParent(id, parentId)
                .mapCatching { it.groups }
                .recoverCatching { emptyList() }
                .mapCatching { renumber(newOrder).getOrThrow().groups }
                .onSuccess { refreshed ->
                    known = refreshed
                    _state.update { it.copy(groups = known) }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(hint = it.hint ?: (e as? NotSignedInException)?.message ?: "Could not move the folder.")
                    }
                }
        }
    }

    /** Uncollapse a folder if it is known and collapsed. */
    fun openFolder(id: Long) {
        val store = groups ?: return
        if (known.firstOrNull { it.id == id }?.collapsed != true) return
        scope.launch { store.setCollapsed(id, false) }
    }
}
