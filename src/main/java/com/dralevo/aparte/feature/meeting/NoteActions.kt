/*
 * Interface for adding a note at a NoteAnchor, or showing an existing note by id.
 */
package com.dralevo.aparte.feature.meeting

interface NoteActions {
    fun add(anchor: NoteAnchor)

    fun show(noteId: Long)
}
