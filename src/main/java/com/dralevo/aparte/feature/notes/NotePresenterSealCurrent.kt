package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.secrets.NoteLocks
import kotlinx.coroutines.flow.update

/** Seal [current]'s text and save it raw to page [id]; marks the state locked when saved. */
internal suspend fun NotePresenter.sealCurrent(
    notes: NoteLocks,
    current: NoteUiState,
    id: Long,
) {
    // If sealing yields null, neither the page nor the state changes.
    val envelope = notes.seal(current.text) ?: return
    // The state is marked locked only when the raw save reports success.
    if (pages.saveRaw(id, envelope, true, wallClock.epochMillis())) {
        _state.update { it.copy(locked = true) }
    }
}
