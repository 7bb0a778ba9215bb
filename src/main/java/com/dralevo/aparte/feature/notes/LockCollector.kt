package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.secrets.NoteLockState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Swaps the visible text for the lock placeholder with the lock state. */
internal class LockCollector(
    private val presenter: NotePresenter,
) : FlowCollector<NoteLockState> {
    override suspend fun emit(value: NoteLockState) {
        val lock = value
        val current = presenter._state.value
        val id = current.pageId ?: return
        // Hides only once; flush runs first so it still sees the current text.
        if (current.locked && !lock.unlocked && !current.hidden) {
            presenter.flush()
            // A load still opening the note under the session just closed would show it again.
            presenter.loading?.cancel()
            presenter._state.update { it.copy(text = "", hidden = true) }
        } else if (current.locked && lock.unlocked && current.hidden) {
            presenter.load(id, presenter.known.firstOrNull { it.id == id })
        }
    }
}
