package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroupRepository

/**
 * Reparents a folder and, when the repository accepted the move, expands its new
 * parent.
 */
suspend fun LibraryPresenter.moveFolder(
    store: MeetingGroupRepository,
    id: Long,
    parentId: Long?,
) {
    // A refused move returns early, leaving expanded folders as they were.
    if (!store.moveFolder(id, parentId)) return
    expand(parentId)
}
