package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository

/** Flips the stored collapsed flag of group [id]. */
internal suspend fun toggleGroup(store: MeetingGroupRepository, id: Long, group: MeetingGroup) {
    // The new value comes from the passed group, not a fresh store read.
    store.setCollapsed(id, !group.collapsed)
}
