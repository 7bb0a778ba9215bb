package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingRepository

/** Insert a link to a meeting's transcript at [place] in page [pageId]. */
internal suspend fun NotePresenter.linkMeeting(
    repository: MeetingRepository,
    meetingId: MeetingId,
    pageId: Long,
    place: NotePlace,
) {
    // Without a uid nothing is inserted; a missing meeting still gets a link, with a null title
    // passed on.
    val uid = repository.uid(meetingId) ?: return
    val meeting: Meeting? = repository.meeting(meetingId)
    val line = NoteLinks.embed(NoteStrings.transcript(meeting?.title), uid)
    val current = _state.value
    // An open, loaded page is edited in place; otherwise the stored body is rewritten.
    if (current.pageId == pageId && current.loaded) {
        // The insertion point is worked out from the editor text, then flushed so the stored body
        // matches.
        insert(NoteLines.transcriptPlace(current.text, place), line)
        flush()
    } else {
        val body = pages.text(pageId).orEmpty()
        // The insertion point is worked out from the stored body that is being rewritten.
        store(pageId, NoteLines.place(body, NoteLines.transcriptPlace(body, place), line))
    }
}
