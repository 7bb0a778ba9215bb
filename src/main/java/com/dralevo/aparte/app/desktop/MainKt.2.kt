package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.jetbrains.WindowDecorations
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsSection
import com.dralevo.aparte.feature.subscription.BlockedBalloon
import com.dralevo.aparte.feature.subscription.ReadOnlyPresenter
import org.koin.core.Koin

@Composable
@Suppress("LongParameterList")
private fun mainContent(
    titleBar: WindowDecorations.CustomTitleBar?,
    windows: AppWindows,
    koin: Koin,
    presenter: RecorderPresenter,
    session: RecordingSession,
    library: LibraryPresenter,
    viewer: MeetingViewer,
    timeFormat: TimeFormat,
    searchFocus: FocusRequester,
    assistant: AssistantPresenter,
    settings: SettingsPresenter,
    mainWindow: MainWindowState,
    naming: NamingWatcher,
    auto: AutoAgents,
    notes: NotesPresenter,
    info: MeetingInfoPresenter,
    sentenceFix: SentenceFix,
    note: NotePresenter,
    noteAssistant: NoteAssistant,
    embeds: TranscriptEmbeds,
    calendar: CalendarPresenter,
    generalChat: GeneralChat,
    recognizeVoices: Boolean,
    translucentDelegate: State<Boolean>,
    barDelegate: State<BarVisibility>,
    transcriptDelegate: State<TranscriptVisibility>,
) {
    // Leave room for the window's traffic lights only when a custom title bar is drawn.
    val titleBarStart =
        if (titleBar != null) {
            trafficLightsInset
        } else {
            0.dp
        }
    // Reading each State's value here subscribes this composable, so a change to translucency, bar
    // visibility or transcript visibility recomposes it.
    val chromeMask = translucentDelegate.value
    val barVisibility = barDelegate.value
    // While the bar state isn't live, null is passed instead of its stored visible flag.
    val barVisible = if (barVisibility.live) barVisibility.visible else null
    val openSettings = windows::openSettings
    // Resolved from Koin on every recomposition; it returns the same instance only if the
    // presenter is registered as a single definition.
    val noteTemplates = koin.get<NoteTemplatesPresenter>()
    val applyTemplate = noteTemplates::select
    val openNote = windows::openNote
    val transcriptClosed = !transcriptDelegate.value.open
    // The provider and accounts callbacks select their settings section before opening the window,
    // so the selection is already set when the window opens.
    MainLayout(
        presenter,
        session,
        session,
        library,
        viewer,
        timeFormat,
        searchFocus = searchFocus,
        assistant = assistant,
        onOpenProviders = {
            settings.select(SettingsSection.PROVIDERS)
            windows.openSettings()
        },
        titleBarStart = titleBarStart,
        mainWindow = mainWindow,
        chromeMask = chromeMask,
        barVisible = barVisible,
        onOpenSettings = openSettings,
        naming = naming,
        auto = auto,
        notes = notes,
        meetingInfo = info,
        sentenceFix = sentenceFix,
        note = note,
        noteAssistant = noteAssistant,
        onApplyTemplate = applyTemplate,
        onOpenNote = openNote,
        transcriptClosed = transcriptClosed,
        embeds = embeds,
        agenda = { AgendaPanel(koin, calendar, timeFormat) },
        calendar = calendar,
        onOpenAccounts = {
            settings.select(SettingsSection.ACCOUNTS)
            windows.openSettings()
        },
        generalChat = generalChat,
        recognizeVoices = recognizeVoices,
        onOpenSource = { source -> openSource(koin, windows, source) },
    )
}

/**
 * Declared on BoxScope because Modifier.align with an Alignment is only available inside a Box.
 */
@Composable
private fun BoxScope.blockedBalloon(blocked: ReadOnlyPresenter) {
    // Centered along the top edge of the enclosing Box and pushed down by BALLOON_TOP.
    BlockedBalloon(blocked, Modifier.align(Alignment.TopCenter).padding(top = BALLOON_TOP))
}
