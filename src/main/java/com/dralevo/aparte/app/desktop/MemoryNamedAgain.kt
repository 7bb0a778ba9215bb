package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.meeting.MemoryWatcher

/** Tells the memory watcher that a meeting was named, same as [memoryNamed]. */
internal fun MemoryWatcher.memoryNamedAgain(id: MeetingId) = named(id)
