package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.app.desktop.ConversationToolbarStrings
import com.dralevo.aparte.app.desktop.SidePanel
import com.dralevo.aparte.feature.meeting.AssistantActions
import com.dralevo.aparte.feature.meeting.ComposerState
import com.dralevo.aparte.feature.meeting.MeetingHeader
import com.dralevo.aparte.feature.meeting.MeetingPane
import com.dralevo.aparte.feature.meeting.PrepChat
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults

// ---- The meeting page: toolbar --------------------------------------

@Composable
private fun Trailing(state: PrototypeState, meeting: ProtoMeeting?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The planned (not yet started) meeting's way in: a prominent pill
        // left of the panel buttons, disabled while recording.
        if (meeting?.planned == true) {
            // The end padding adds to the Row's 4dp spacing, giving an 8dp gap between the pill
            // and the first panel button.
            PushButton(
                PrototypeStrings.START,
                { state.openRecord() },
                Modifier.testTag("proto-start").padding(end = 4.dp),
                prominent = true,
                enabled = !state.recording,
            )
        }

        // The meeting panels, in the shared toolbar's vocabulary (glyph,
        // label, `active` → `pressed`). NOTES and INFO toggle their side panels.
        ToolbarButton(
            glyph = Glyph.NOTE, label = ConversationToolbarStrings.NOTES, iconSize = ToolbarButtonDefaults.LargeIcon,
            pressed = state.panel == SidePanel.NOTES,
            onClick = { state.togglePanel(SidePanel.NOTES) },
        )
        ToolbarButton(
            glyph = Glyph.NOTE_ADD, label = ConversationToolbarStrings.NEW_NOTE, iconSize = ToolbarButtonDefaults.LargeIcon,
            onClick = {},
            enabled = meeting != null, // disabled outside a meeting
        )
        // The panel is a single SidePanel value, so at most one of NOTES and INFO shows pressed.
        // Toggling one replaces the other.
        ToolbarButton(
            glyph = Glyph.INFO, label = ConversationToolbarStrings.INFO, iconSize = ToolbarButtonDefaults.LargeIcon,
            pressed = state.panel == SidePanel.INFO,
            onClick = { state.togglePanel(SidePanel.INFO) },
        )
        // No overflow menu yet: the button does nothing.
        ToolbarButton(glyph = Glyph.ELLIPSIS, label = ConversationToolbarStrings.MORE, iconSize = ToolbarButtonDefaults.LargeIcon, onClick = {})
    }
}

// ---- The open meeting: the real transcript layout + the prep chat room ---

@Composable
private fun Room(state: PrototypeState, meeting: ProtoMeeting, actions: AssistantActions) {
    // The inert composer: the state's provider and a fixed model label.
    val composer = ComposerState(
        provider = state.provider,
        modelLabel = "Claude Haiku 5.5",
        sendDisabled = true,
    )

    // A planned meeting opens on the prep chat. Any other status uses the transcript layout below.
    // Both get the same disabled composer.
    if (meeting.planned) {
        // An empty list passes null rather than an empty lambda, so PrepChat gets no replies
        // content at all instead of an empty one.
        val replies = state.replies(meeting)
        PrepChat(
            cards = meeting.cards,
            composer = composer,
            actions = actions,
            topRail = {
                ToolbarIconButton(Glyph.X, "Dismiss", onClick = { state.dismissReplies() })
            },
            replies = if (replies.isEmpty()) null else { {
                // Each conversation becomes one plate. Only a READY one responds to a click, and a
                // CREATED one is drawn as entering.
                replies.forEach { conv ->
                    ConversationPlate(
                        title = conv.title,
                        // Created and ready carry a pip; syncing has none.
                        pip = when (conv.status) {
                            // Both `when`s cover every ConvStatus without an else, so adding a
                            // status fails to compile until each mapping handles it.
                            ConvStatus.CREATED -> ChipPip.IN_PROGRESS
                            ConvStatus.READY -> ChipPip.SAVED
                            ConvStatus.SYNCING -> null
                        },
                        status = when (conv.status) {
                            ConvStatus.CREATED -> PrototypeTokens.StatusCreated
                            ConvStatus.SYNCING -> PrototypeTokens.StatusSyncing
                            ConvStatus.READY -> PrototypeTokens.StatusReady
                        },
                        entering = conv.status == ConvStatus.CREATED,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            if (conv.status == ConvStatus.READY) state.viewConversation(conv)
                        },
                    )
                }
            } },
        )
    } else {
        // The real meeting page: the shared transcript layout with the
        // composer; a recording meeting shows no header.
        MeetingPane(
            sentences = meeting.sentences,
            composer = composer,
            actions = actions,
            header = if (meeting.status == ProtoStatus.RECORDING) null else
                MeetingHeader(meeting.shownTitle, PrototypeSections.day(meeting.day) + " · " + PrototypeSections.detail(meeting)),
            cards = meeting.cards,
        )
    }
}
