/*
 * Holds the test-tag strings that the notes UI sets on its elements so that tests can find them.
 * Each one is a compile-time constant, so the UI and the tests share the same spelling.
 */
package com.dralevo.aparte.feature.meeting

/** Test tags for the notes UI. */
object NotesTags {
    const val PANEL = "notes-panel"
    const val NOTE = "note"
    const val EDITOR = "note-editor"
    const val CHIP = "note-chip"
    const val QUOTE = "note-quote"
    const val HIGHLIGHT = "note-highlight"
    const val MARKER = "note-marker"
    const val DELETE = "note-delete"
    const val CONTEXT = "notes-context"
    const val CONTEXT_EDITOR = "notes-context-editor"
    const val NEW = "notes-new"
}
