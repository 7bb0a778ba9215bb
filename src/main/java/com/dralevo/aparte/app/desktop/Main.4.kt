package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.jetbrains.WindowDecorations
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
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
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.subscription.NoticePresenter
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.feature.subscription.ReadOnlyPresenter
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import org.koin.core.Koin

/**
 * Descendants read localWindowNotice and get null unless readOnly is non-null. When it is set,
 * they get a composable that renders the read-only notice with the shared notices and time format.
 */
@Composable
@Suppress("LongParameterList")
private fun mainProvidedContent(
    readOnly: ReadOnlyPresenter?,
    notices: NoticePresenter,
    timeFormat: TimeFormat,
    titleBar: WindowDecorations.CustomTitleBar,
    onboarding: OnboardingPresenter,
    paywall: PaywallPresenter?,
    waitlist: WaitlistPrompt?,
    settings: SettingsPresenter,
    windows: AppWindows,
    clock: WallClock,
    koin: Koin,
    presenter: RecorderPresenter,
    session: RecordingSession,
    library: LibraryPresenter,
    viewer: MeetingViewer,
    searchFocus: FocusRequester,
    assistant: AssistantPresenter,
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
    translucentState: State<*>,
    barState: State<*>,
    transcriptState: State<*>,
) =
CompositionLocalProvider(localWindowNotice provides
                readOnly?.let { gate -> @Composable { readOnlyNotice(gate, notices, timeFormat) } }) {
            // readOnly is passed on as well, so the window notice and the overlay both hang off
            // the same value.
            mainWindowContent(
                titleBar, onboarding, paywall, waitlist, readOnly, settings,
                windows, timeFormat, clock, koin, presenter, session, library,
                viewer, searchFocus, assistant, mainWindow, naming, auto,
                notes, info, sentenceFix, note, noteAssistant, embeds,
                calendar, generalChat, recognizeVoices, translucentState,
                barState, transcriptState,
            )
        }

/**
 * Box stacks children in call order, so the app comes first, then the waitlist alert, then the
 * read-only overlay on top of both. Moving a child changes what covers what. The title-bar hit
 * test covers the whole window area.
 */
@Composable
@Suppress("LongParameterList")
private fun mainWindowContent(
    titleBar: WindowDecorations.CustomTitleBar,
    onboarding: OnboardingPresenter,
    paywall: PaywallPresenter?,
    waitlist: WaitlistPrompt?,
    readOnly: ReadOnlyPresenter?,
    settings: SettingsPresenter,
    windows: AppWindows,
    timeFormat: TimeFormat,
    clock: WallClock,
    koin: Koin,
    presenter: RecorderPresenter,
    session: RecordingSession,
    library: LibraryPresenter,
    viewer: MeetingViewer,
    searchFocus: FocusRequester,
    assistant: AssistantPresenter,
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
    translucentState: State<*>,
    barState: State<*>,
    transcriptState: State<*>,
) =
Box(Modifier.fillMaxSize().titleBarHitTest(titleBar)) {
            // When paywall is null, AppRoot gets null rather than an empty composable, so no
            // paywall content is available to it.
            AppRoot(
                onboarding,
                { onboardingContent(settings, onboarding, windows) },
                paywall?.let { @Composable { paywallContent(it, timeFormat, clock) } },
            ) {
                appContent(
                    titleBar, windows, koin, presenter, session, library,
                    viewer, timeFormat, searchFocus, assistant, settings,
                    mainWindow, naming, auto, notes, info, sentenceFix, note,
                    noteAssistant, embeds, calendar, generalChat,
                    recognizeVoices, translucentState, barState,
                    transcriptState,
                )
            }
            // With no waitlist prompt, nothing is drawn. When there is one, the alert sits above
            // the app content but below any read-only overlay.
            waitlist?.let { WaitlistAlert(it) }
            // Read-only accounts get the plans overlay on top of the app.
            readOnly?.let {
                TrackedScreen(ScreenId.PLANS, enabled = false) {
                    // Passing the enclosing BoxScope lets the overlay place itself within this
                    // full-size Box rather than within its own bounds.
                    readOnlyOverlay(it, this@Box)
                }
            }
        }
