package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.RecordingDot

/**
 * The meeting's status line: a planned label for planned meetings, or a recording dot
 * with the elapsed time while this meeting is the one being recorded. Otherwise nothing.
 */
@Composable
private fun Status(state: PrototypeState, meeting: ProtoMeeting) {
    val c = Mac.colors
    // Planned wins: a planned meeting shows its label even if its id matches the recording id, so
    // the recording dot never appears on it.
    if (meeting.planned) {
        Label(
            text = PrototypeSections.planned(state.label, Mac.accessibility.differentiateWithoutColor),
            style = Mac.type.callout,
            color = c.secondaryLabel,
            modifier = Modifier.testTag("proto-status"),
            maxLines = 1,
        )
    } else {
        val id = meeting.id
        // Only the meeting being recorded gets the dot and elapsed time. Any other unplanned
        // meeting, or every meeting when nothing is recording, renders nothing.
        if (state.recordingId != null && id == state.recordingId) {
            // Uses the same "proto-status" tag as the planned label, so tests find the status in
            // either branch.
            Row(
                modifier = Modifier.testTag("proto-status"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RecordingDot(true)
                Label(
                    text = RecorderStrings.elapsed(state.elapsedMs),
                    // Tabular figures keep the ticking time from shifting width.
                    style = Mac.type.headline.copy(fontFeatureSettings = "tnum"),
                    color = c.label,
                    maxLines = 1,
                )
            }
        }
    }
}
