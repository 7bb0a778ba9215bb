package com.dralevo.aparte.feature.notes

/** Saves a note's text under the given file name. */
interface NoteExport {
    /**
     * Receives the full note text to store under name.
     */
    fun save(name: String, text: String)
}
