package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.FolderTree
import com.dralevo.aparte.core.storage.MeetingGroupRepository

/**
 * Handles a folder drop: reparents the folder when its parent changed (stopping
 * if the move is refused), then persists the new sibling [order] and expands
 * [parent].
 */
suspend fun LibraryPresenter.dropFolder(
    tree: FolderTree,
    id: Long,
    parent: Long?,
    store: MeetingGroupRepository,
    order: List<Long>,
) {
    // An unchanged parent skips moveFolder, so a pure reorder never depends on its result.
    val reparented =
        tree.parentOf(id) == parent ||
            store.moveFolder(id, parent)
    // A refused move also skips the reorder and expansion.
    if (!reparented) return
    store.reorder(order)
    expand(parent)
}
