package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.ListRow
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ToolbarButton

@Composable
private fun GroupHeader(state: PrototypeState, group: ProtoGroup) {
    val mc = Mac.colors
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title the leftover width, and the single-line label truncates long
        // names instead of pushing the add button out.
        Row(
            Modifier.weight(1f).padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GlyphIcon(Glyph.CHEVRON_DOWN, tint = mc.secondaryLabel, size = 9.dp)
            // group.colorIndex must be a valid index into Mac.colors.speakers, or this lookup
            // fails when the header is drawn.
            Box(
                Modifier.size(8.dp).clip(CircleShape)
                    .background(Mac.colors.speakers[group.colorIndex]),
            )
            Label(group.name, Mac.type.subheadline, mc.secondaryLabel, Modifier.weight(1f), maxLines = 1)
        }
        // Disabled while state.recording is true, so a new meeting can't be opened during a
        // recording. Every group header uses the same test tag, so tests must expect several
        // matches.
        ToolbarButton(
            Glyph.PLUS,
            PrototypeStrings.newMeetingIn(group.name),
            { state.openNew(group.id) },
            modifier = Modifier.testTag("proto-group-add"),
            size = 22.dp,
            enabled = !state.recording,
        )
    }
}

@Composable
private fun MeetingRow(state: PrototypeState, meeting: ProtoMeeting) {
    val c = Mac.colors
    val marked = Mac.accessibility.differentiateWithoutColor
    // Selection is by id equality, so only the row whose id equals state.selected is highlighted.
    val selected = state.selected == meeting.id
    ListRow(
        selected = selected,
        onClick = { state.select(meeting.id) },
        modifier = Modifier.testTag(PrototypeTags.row(meeting.id)),
    ) { meetingRowContent(meeting, state, marked, c, this) }
}
