package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.storage.MeetingReader

/** Observes local meetings into the meeting count. */
internal class MeetingsObserver(private val meetings: MeetingReader, private val presenter: DataPresenter) {
    /**
     * Suspends while the flow emits; cancel the calling coroutine to stop observing.
     */
    suspend fun observe() {
        meetings.observeMeetings()
            .collect(MeetingsCollector(presenter))
    }
}
