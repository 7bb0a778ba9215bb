package com.dralevo.aparte.app.desktop

/** What password-protecting a note needs: the notes' source envelopes and a way to replace them. */
interface LockedNotes {
    /** id -> current content envelope, for every note that has one. */
    suspend fun envelopes(): Map<Long, String>

    /** Store a sealed envelope. False when the note changed since [expected] was read. */
    suspend fun replace(id: Long, expected: String, envelope: String): Boolean
}
