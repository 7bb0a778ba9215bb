package com.dralevo.aparte.feature.notes

/** Stable tags for the note lock's UI elements. */
object NoteLockTags {
    /**
     * Elements are found by these exact strings, so renaming one breaks any lookup by it.
     */
    const val LOCKED = "note-locked"
    const val PIN = "note-lock-pin"
    const val SUBMIT = "note-lock-submit"
    const val SHEET = "note-lock-sheet"
}
