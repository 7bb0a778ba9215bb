package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.secrets.NoteLocks

/** Store any [pending] edit, then lock all notes. */
internal suspend fun NotePresenter.lockAgain(
    pending: Pair<Long, String>?,
    notes: NoteLocks,
) {
    // The pending edit is written before every note is locked.
    pending?.let { (id, text) -> store(id, text) }
    notes.lockAll()
}
