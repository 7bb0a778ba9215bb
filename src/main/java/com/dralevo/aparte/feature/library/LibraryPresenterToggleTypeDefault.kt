package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroupRepository

/** Sets one type's default folder to [next]. */
suspend fun toggleTypeDefaultStore(store: MeetingGroupRepository, typeId: String, next: Long?) {
    // A null next is handed to the repository unchanged.
    store.setTypeDefault(typeId, next)
}
