/*
 * Draft pairing the note text with a nullable noteId and anchor, and a Long request value.
 */
package com.dralevo.aparte.feature.meeting

data class NoteDraft(
    val noteId: Long?,
    val anchor: NoteAnchor?,
    val text: String,
    val request: Long,
)
