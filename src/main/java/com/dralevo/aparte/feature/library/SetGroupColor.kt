package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroupRepository

/** Sets the color index of group [id]. */
internal suspend fun setGroupColor(
    store: MeetingGroupRepository,
    id: Long,
    colorIndex: Int?,
) {
    // A null colorIndex is forwarded as is; no range check happens here.
    store.setColor(id, colorIndex)
}
