/*
 * Connects the notes presenter to the library: the url is looked up through meetingOf, and any
 * meeting found is passed to the library's select.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.notes.NotePresenter

/**
 * Resolves [url] to a meeting and selects that meeting in the library.
 *
 * A url that resolves to no meeting is ignored.
 */
internal suspend fun openMeetingForUrl(note: NotePresenter, url: String, library: LibraryPresenter) {
    note.meetingOf(url)?.let(library::select)
}
