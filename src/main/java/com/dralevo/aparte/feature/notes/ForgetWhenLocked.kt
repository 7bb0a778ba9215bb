package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.secrets.NoteLockState
import kotlinx.coroutines.flow.StateFlow

/** Forget the sealed chats whenever the notes are locked. */
internal suspend fun NoteAssistant.forgetWhenLocked(locks: StateFlow<NoteLockState>): Nothing = locks.collect { lock ->
    if (!lock.unlocked) forgetSealed()
}
