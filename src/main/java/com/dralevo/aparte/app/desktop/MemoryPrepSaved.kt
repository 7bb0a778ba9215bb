package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.meeting.MemoryWatcher

/** Tells the memory watcher that a meeting's prep was saved. */
internal fun MemoryWatcher.memoryPrepSaved(id: MeetingId) = prepSaved(id)
