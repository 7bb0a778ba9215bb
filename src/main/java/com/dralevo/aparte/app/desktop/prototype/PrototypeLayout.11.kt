package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.feature.library.LibraryStrings
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.ListRowDefaults
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.statusText

// Content of a meeting row, the reply buttons and the banner of the room screen.
private val PRIMARY = setOf(PrepReply.IM_ON_MY_WAY, PrepReply.RUNNING_LATE)

// ── Composables ────────────────────────────────────────────────────────────────

@Composable
private fun RowScope.meetingRowContent(
    meeting: ProtoMeeting,
    state: PrototypeState,
    marked: Boolean,
    c: MacPalette,
) {
    // weight(1f) gives the text column whatever width the row's other children leave, so long
    // titles are cut rather than pushing siblings out.
    Column(modifier = Modifier.weight(1f)) {
        Label(meeting.shownTitle, Mac.type.body, ListRowDefaults.label, maxLines = 1)
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(PrototypeSections.detail(meeting), Mac.type.caption, ListRowDefaults.secondaryLabel, maxLines = 1)
            // Only the status line varies. Each status gets its own colour, and marked is passed
            // to every text, so it can change the wording too.
            when (meeting.status) {
                ProtoStatus.PLANNED -> Label(
                    PrototypeSections.planned(state.label, marked),
                    Mac.type.caption,
                    ListRowDefaults.tint(c.accent),
                    maxLines = 1,
                )
                ProtoStatus.RECORDING -> Label(
                    LibraryStrings.recording(marked),
                    Mac.type.caption,
                    ListRowDefaults.tint(c.red),
                    maxLines = 1,
                )
                // An interrupted meeting is the only status worded through statusText with a
                // warning kind.
                ProtoStatus.INTERRUPTED -> Label(
                    statusText(StatusKind.WARNING, LibraryStrings.INTERRUPTED, marked),
                    Mac.type.caption,
                    ListRowDefaults.tint(c.orange),
                    maxLines = 1,
                )
                // A done meeting shows the detail line alone.
                ProtoStatus.DONE -> Unit
            }
        }
    }
}

@Composable
private fun roomBannerContent(state: PrototypeState) {
    // The banner's content is entirely Banner's, driven by the same state.
    Banner(state)
}

/**
 * Each button is tagged by its reply so tests can find it.
 */
@Composable
private fun RowScope.roomRepliesContent(replies: List<PrepReply>, state: PrototypeState) {
    // One push button per reply, in the list's order; primary replies are prominent.
    replies.forEach { reply ->
        PushButton(
            label = PrototypeStrings.reply(reply),
            onClick = { state.reply(reply) },
            prominent = reply in PRIMARY,
            modifier = Modifier.testTag(PrototypeTags.reply(reply)),
        )
    }
}
