package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.feature.meeting.NotesPresenter

/** Keeps the side Notes section aligned with either live or stored transcript. */
internal class TranscriptNotesFollow(
    private val notes: NotesPresenter?,
    private val target: MeetingId?,
    private val live: Boolean,
    private val active: MeetingId?,
    private val control: RecorderControl,
) {
    operator fun invoke() {
        // The elapsed-time lambda is passed only while live with an active meeting; it reads the
        // snapshot on each call, not once.
        notes?.follow(target, if (live && active != null) ({ control.snapshot.value.elapsedMs }) else null)
    }
}
