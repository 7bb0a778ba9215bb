package com.dralevo.aparte.feature.meeting

/**
 * Exposes NoteActions.show as a plain function of a segment id.
 */
private class NoteShowFunction(
    private val notes: NoteActions
) : (Long) -> Unit {
    override fun invoke(segmentId: Long) = notes.show(segmentId)
}
