package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroupRepository

/** Opens [id], a plain `setCollapsed(false)`. */
internal suspend fun openFolder(store: MeetingGroupRepository, id: Long) {
    // Always passes false whatever the current state, unlike toggleGroup, which inverts it.
    store.setCollapsed(id, false)
}
