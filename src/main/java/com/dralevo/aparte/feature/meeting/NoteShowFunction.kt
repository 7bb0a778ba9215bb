package com.dralevo.aparte.feature.meeting

/**
 * Exposes NoteActions.show as a plain function of a segment id: [noted] (segmentId → note id, as in
 * NotesUiState.noted) turns the segment into its note, and a segment without one shows nothing.
 */
private class NoteShowFunction(
    private val notes: NoteActions,
    private val noted: Map<Long, Long>,
) : (Long) -> Unit {
    override fun invoke(segmentId: Long) { noted[segmentId]?.let(notes::show) }
}
