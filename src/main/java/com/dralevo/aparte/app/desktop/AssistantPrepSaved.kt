/*
 * Lets code that accepts only a (MeetingId) -> Unit lambda notify the watcher, passing each id
 * through unchanged.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.meeting.MemoryWatcher

/**
 * Function reference to [MemoryWatcher.prepSaved].
 */
internal class AssistantPrepSaved(private val receiver: MemoryWatcher) : (MeetingId) -> Unit {
    override fun invoke(p1: MeetingId) {
        receiver.prepSaved(p1)
    }
}
