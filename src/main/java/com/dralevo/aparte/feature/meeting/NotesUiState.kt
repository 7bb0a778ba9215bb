/*
 * An immutable snapshot with a default for every field, so NotesUiState() is a valid empty state
 * and a data class copy can change any subset of fields.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.MeetingId

data class NotesUiState(
    val meetingId: MeetingId? = null,
    val notes: List<NoteItem> = emptyList(),
    val noted: Map<Long, Long> = emptyMap(),
    val draft: NoteDraft? = null,
    val deleting: NoteItem? = null,
    val highlight: NoteHighlight? = null,
    val context: String? = null,
    val contextEditable: Boolean = false,
    val editingContext: Boolean = false,
    val prep: String? = null,
    val planned: Boolean = false,
    val editingPrep: Boolean = false,
)
