package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.NotesPresenter

/** Re-anchor the transcript's assistant and note presenters to the shown meeting. While
 * it is live the session elapsed time is the anchor; everywhere else the anchor is null.
 */
internal fun followShownMeeting(
    showLive: Boolean,
    active: MeetingId?,
    assistant: AssistantPresenter?,
    shown: MeetingId?,
    notes: NotesPresenter?,
    control: RecorderControl,
) {
    // The anchor is a lambda, so each call reads the current elapsed time. A live view with no
    // active meeting gets no anchor.
    val anchor = if (showLive && active != null) { { control.snapshot.value.elapsedMs } } else null
    // Both presenters always get the same meeting and anchor.
    assistant?.follow(shown, anchor)
    notes?.follow(shown, anchor)
}
