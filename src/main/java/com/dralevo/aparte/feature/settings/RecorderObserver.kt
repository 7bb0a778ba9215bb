package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.session.RecorderControl

/** Reads the recorder snapshot into the "recording now" state. */
internal class RecorderObserver(private val control: RecorderControl, private val presenter: DataPresenter) {
    /**
     * Suspends while snapshot emits; cancelling the caller's coroutine stops the collection.
     */
    suspend fun observe() {
        control.snapshot
            .collect(RecorderStateCollector(presenter))
    }
}
