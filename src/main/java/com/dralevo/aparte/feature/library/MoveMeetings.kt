package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingGroupRepository

suspend fun LibraryPresenter.moveMeetings(
    store: MeetingGroupRepository,
    ids: List<MeetingId>,
    groupId: Long?,
) {
    // A null groupId is passed to the repository as is.
    store.move(ids, groupId)
}
