package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.meeting.MeetingViewer

/** Opens the stored transcript in the viewer, or closes the viewer when there is none or the meeting is live. */
internal class TranscriptViewerSync(
    private val target: MeetingId?,
    private val live: Boolean,
    private val viewer: MeetingViewer,
) {
    operator fun invoke() {
        // A live meeting or a null target always closes the viewer; otherwise it opens at offset
        // 0.
        if (target != null && !live) viewer.open(target, null, 0L) else viewer.close()
    }
}
