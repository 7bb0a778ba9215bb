package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.storage.MeetingGroupRepository

/** Persists a new sibling order for [order]. */
internal suspend fun reorder(store: MeetingGroupRepository, order: List<Long>) {
    // The whole order list goes in one call, forwarded unchanged, even when empty.
    store.reorder(order)
}
