package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.ai.skills.FolderPaths
import com.dralevo.aparte.core.storage.FolderMemoryRepository
import com.dralevo.aparte.core.storage.FolderMemoryVersion
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * UI-free browser for folder memories. Composed memories observed live,
 * the selected folder's version history, undo and the regenerate action.
 */
class FolderMemoryBrowser(
    private val store: FolderMemoryRepository,
    private val groups: MeetingGroupRepository,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(FolderMemoryState())
    val state: StateFlow<FolderMemoryState> = _state.asStateFlow()

    private var watching: Job? = null

    /** Subscribe to every folder memory. Idempotent. */
    fun start() {
        if (watching != null) return
        watching = scope.launch {
            // combine re-emits whenever either memories or groups change, so a renamed or deleted
            // folder updates the list. Memories whose group is gone are dropped.
            combine(store.observe(), groups.observeGroups()) { memories, all ->
                val byId = all.associateBy { it.id }
                memories
                    .filter { byId.containsKey(it.groupId) }
                    .map { memory ->
                        FolderMemoryView(
                            groupId = memory.groupId,
                            path = FolderPaths.path(memory.groupId, byId),
                            text = memory.text,
                            summary = memory.summary,
                            updatedAt = memory.updatedAt,
                            memory.sourceHash == null,
                        )
                    }
                    .sortedBy { it.path.lowercase() }
            }.collect { folders ->
                // Keep the current selection while it still exists, else fall back to the first folder.
                _state.update { current ->
                    val keep = current.selected?.takeIf { sel -> folders.any { it.groupId == sel } }
                    current.copy(folders = folders, selected = keep ?: folders.firstOrNull()?.groupId)
                }
                // Reloads versions for the selection just settled, including the fallback to the
                // first folder.
                refresh()
            }
        }
    }

    fun stop() {
        watching?.cancel()
        // Clearing the job lets a later start() subscribe again.
        watching = null
    }

    /** Shows [groupId]'s full version history. */
    fun select(groupId: Long) {
        _state.update { it.copy(selected = groupId) }
        // Refresh runs asynchronously. A quicker reselect makes this result stale, and refresh
        // then discards it.
        scope.launch { refresh() }
    }

    /** Undoes [version], then reloads the version history. */
    fun undo(version: FolderMemoryVersion) {
        scope.launch {
            store.undo(version.id)
            refresh()
        }
    }

    fun regenerate() {
        // Without a selected folder there is nothing to regenerate, so this is a no-op.
        val groupId = _state.value.selected ?: return
        scope.launch { store.regenerate(groupId) }
    }

    private suspend fun refresh() {
        val groupId = _state.value.selected
        // With no selection the history becomes empty instead of querying the store.
        val versions = groupId?.let { store.versions(it) }.orEmpty()
        // Drop the result if the selection changed while loading.
        _state.update { if (it.selected == groupId) it.copy(versions = versions) else it }
    }
}
