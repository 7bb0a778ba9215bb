package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.meeting.MemoryWatcher

/** Tell the memory watcher that a meeting's prep was saved. */
internal class MemoryWatcherPrepSaved(private val memoryWatcher: MemoryWatcher) : (MeetingId) -> Unit {
    /**
     * Function-typed so callers depend on a plain (MeetingId) -> Unit, not the watcher.
     */
    override fun invoke(id: MeetingId) {
        memoryWatcher.prepSaved(id)
    }
}
