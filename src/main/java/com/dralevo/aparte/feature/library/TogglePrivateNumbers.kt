package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository

/** Flips [MeetingGroup.privateNumbers] for group [id]. */
internal suspend fun togglePrivateNumbers(store: MeetingGroupRepository, id: Long, group: MeetingGroup) {
    // The new value comes from the caller's group snapshot, not reread from the store.
    store.setPrivateNumbers(id, !group.privateNumbers)
}
