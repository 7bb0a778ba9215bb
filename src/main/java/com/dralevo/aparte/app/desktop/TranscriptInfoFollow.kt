package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter

/** Shows the target's details only while the info panel is open. */
internal class TranscriptInfoFollow(
    private val details: MeetingInfoPresenter?,
    private val target: MeetingId?,
    private val panels: TranscriptPanels,
) {
    operator fun invoke() {
        // Any other panel, or none, passes null, so details stop following the target.
        details?.follow(target.takeIf { panels.panel == SidePanel.INFO })
    }
}
