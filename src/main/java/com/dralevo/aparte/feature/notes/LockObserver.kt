package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.secrets.NoteLocks

/**
 * Follows the lock state and passes each change to the presenter.
 */
internal class LockObserver(
    private val notes: NoteLocks,
    private val presenter: NotePresenter,
) {
    suspend fun observe() {
        // Suspends until the state flow completes or the caller is cancelled.
        notes.state.collect(LockCollector(presenter))
    }
}
