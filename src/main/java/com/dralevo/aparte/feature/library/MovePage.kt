package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.PageRepository

/** Sets where [id] sits, a top-level page (`groupId == null`) or inside a
 *  group, persisting the move. */
internal suspend fun movePage(
    store: PageRepository,
    id: Long,
    groupId: Long?,
) {
    // Only the store call persists the move; no presenter state changes here.
    store.move(id, groupId)
}
