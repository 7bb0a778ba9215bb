package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.InfoPanel
import com.dralevo.aparte.feature.meeting.MeetingInfo
import com.dralevo.aparte.feature.meeting.NotesPanel
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.meeting.NotesUiState

/**
 * Notes tab of the main layout. Timestamps use the live formatter while a
 * recording is shown, the past-meeting formatter otherwise; document chat is
 * only wired up when an assistant is available.
 */
@Composable
fun mainLayoutNotesPanel(
    notesState: NotesUiState,
    notes: NotesPresenter,
    showLive: Boolean,
    liveTime: (TranscriptTurn) -> String,
    pastTime: (TranscriptTurn) -> String,
    focusOn: (String) -> Unit,
    assistant: AssistantPresenter?,
) {
    // Both doc-chat callbacks come from the same assistant, so they are either both null or both
    // bound to that one presenter instance.
    NotesPanel(
        notesState,
        notes,
        if (showLive) liveTime else pastTime,
        focusOn,
        onStartDocChat = assistant?.let { presenter -> presenter::documentChatStreamFor },
        onCancelDocChat = assistant?.let { presenter -> presenter::cancelDocumentChat },
    )
}

/**
 * Info tab of the main layout. The privacy audit, when available, is opened
 * with a "meeting:"-prefixed key for the selected meeting.
 */
@Composable
fun mainLayoutInfoPanel(
    infoState: MeetingInfo,
    timeFormat: TimeFormat,
    openAudit: ((String) -> Unit)?,
) {
    // A null openAudit passes through as a null callback rather than a no-op, so InfoPanel
    // receives no audit action. Otherwise a meeting whose id value is 42 opens the key
    // "meeting:42".
    InfoPanel(
        info = infoState,
        timeFormat = timeFormat,
        onOpenPrivacyAudit = openAudit?.let { open ->
            { meetingId -> open("meeting:${meetingId.value}") }
        },
    )
}
