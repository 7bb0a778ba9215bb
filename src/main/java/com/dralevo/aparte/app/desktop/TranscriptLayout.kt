/*
 * Shows one transcript window for a meeting id. When that id is the recording session's meeting it
 * shows the live session; otherwise it shows the saved meeting through the viewer.
 * TranscriptLayout collects state from the recorder, the recorder control, the viewer and any
 * optional presenters that are given. From these it works out whether the target is live, then
 * feeds sentences, focus, assistant cards and note marks into a single MeetingPane. Above the pane
 * sits a toolbar, and an optional side panel sits at the end, sized by PanelFit and by widths
 * written back into sizes. Recorder overlays, note sheets and the rename sheet are drawn after the
 * row, so they stack above it. Side effects run in LaunchedEffect blocks keyed on the values they
 * read.
 */
package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.feature.library.LibraryStrings
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.AutoAgentsButton
import com.dralevo.aparte.feature.meeting.InfoPanel
import com.dralevo.aparte.feature.meeting.MeetingFocus
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingPane
import com.dralevo.aparte.feature.meeting.MeetingStrings
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.NameSuggestionState
import com.dralevo.aparte.feature.meeting.NameSuggestions
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NoteActions
import com.dralevo.aparte.feature.meeting.NoteSheets
import com.dralevo.aparte.feature.meeting.NotesPanel
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.meeting.SentenceFixer
import com.dralevo.aparte.feature.recorder.RecorderControls
import com.dralevo.aparte.feature.recorder.RecorderNotice
import com.dralevo.aparte.feature.recorder.RecorderOverlays
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderStatus
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuButton
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.PanelSide
import com.dralevo.aparte.ui.designsystem.ResizeHandle
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.TextPromptSheet
import com.dralevo.aparte.ui.designsystem.ToolbarGroup
import com.dralevo.aparte.ui.designsystem.ToolbarRow
import com.dralevo.aparte.ui.designsystem.ToolbarTitle
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.accessibilityToolbar
import kotlinx.coroutines.flow.flowOf

/**
 * Transcript window. It follows the live session when [target] is that session's meeting;
 * otherwise it shows the saved meeting through [viewer].
 */
@Composable
internal fun TranscriptLayout(
    target: MeetingId?,
    recorder: RecorderPresenter,
    control: RecorderControl,
    corrections: SpeakerCorrections,
    viewer: MeetingViewer,
    timeFormat: TimeFormat,
    modifier: Modifier = Modifier,
    assistant: AssistantPresenter? = null,
    embeds: TranscriptEmbeds? = null,
    titleBarInset: Dp = 0.dp,
    naming: NamingWatcher? = null,
    sentenceFix: SentenceFix? = null,
    auto: AutoAgents? = null,
    openSettings: () -> Unit = {},
    onRename: ((MeetingId, String) -> Unit)? = null,
    notes: NotesPresenter? = null,
    details: MeetingInfoPresenter? = null,
    panels: TranscriptPanels = remember { TranscriptPanels() },
    sizes: PanelSizes = remember { PanelSizes() },
    recognizeVoices: Boolean = false,
) {
    // Each collectAsState subscribes to its flow and recomposes the window on every emission.
    val recorderState by recorder.state.collectAsState()
    val snapshot by control.snapshot.collectAsState()
    val viewerState by viewer.state.collectAsState()
    // The session meeting and the active meeting both come from the same snapshot state, but only
    // the session meeting decides whether this window is live.
    val session = sessionMeeting(snapshot.state)
    val active = activeMeeting(snapshot.state)
    // A null target is never live, even when the session has no meeting, because the null check
    // comes first.
    val live = target != null && target == session

    // The effect is keyed on target and live. Switching meetings, or the session starting or
    // stopping on this meeting, cancels the running sync and starts a new one.
    LaunchedEffect(target, live) { TranscriptViewerSync(target, live, viewer)() }
    // The flow is rebuilt only when embeds or target change. With no target or no embeds it falls
    // back to a single null, so info stays null.
    val info by remember(embeds, target) { target?.let { embeds?.byId(it) } ?: flowOf(null) }
        .collectAsState(null)
    // A null target gives NEW. Otherwise the embed's title is used, and WINDOW stands in while
    // info or its title is still null.
    val title = if (target == null) TranscriptLayoutStrings.NEW else info?.title ?: TranscriptLayoutStrings.WINDOW

    // Keyed on target, so moving the window to another meeting closes any open rename sheet.
    var renaming by remember(target) { mutableStateOf(false) }

    val assistantState = assistant?.state?.collectAsState()?.value
    // Cards show only when the assistant state belongs to this window's meeting. A null meetingId
    // never matches, so the list is empty.
    val cards = assistantState
        ?.takeIf { it.meetingId != null && it.meetingId == target }?.cards.orEmpty()
    // The explicit target check stops a null target from matching a null meetingId.
    val composer = assistantState
        ?.takeIf { target != null && it.meetingId == target }?.composer

    // Only the live pane uses this local focus. The saved pane takes its focus from the viewer
    // state instead.
    var focus by remember { mutableStateOf<MeetingFocus?>(null) }
    // This counter makes every jump a distinct request. Jumping twice to segment 42 gives
    // MeetingFocus(42, 1) and then MeetingFocus(42, 2), so the second jump still registers.
    var requests by remember { mutableStateOf(0L) }

    // Rebuilt when assistant, target or live change, so the citation callback always routes with
    // current values. A live window or one with no target moves the local focus; otherwise the
    // viewer is asked to open the cited segment.
    val actions = remember(assistant, target, live) {
        assistant?.let {
            assistantActions(it, openSettings) { citation ->
                requests += 1
                if (live || target == null) focus = MeetingFocus(citation.segmentId, requests)
                else viewer.open(target, citation.segmentId, requests)
            }
        }
    }
    // A new suggestion flow is made per watcher and target. Without either one, it emits an empty
    // NameSuggestionState.
    val suggestionState by
        remember(naming, target) { (if (target == null) null else naming?.observe(target)) ?: flowOf(NameSuggestionState()) }
            .collectAsState(NameSuggestionState())
    // Suggestions exist only when both a naming watcher and a target are present.
    val suggestions = naming?.let { watcher ->
        target?.let { id ->
            NameSuggestions(
                suggestionState.byPerson,
                suggestionState.status,
                onReject = remember(watcher, id) { { speaker: Int -> watcher.reject(id, speaker) } },
                onDismiss = remember(watcher, id) { { watcher.dismiss(id) } },
            )
        }
    }
    // Reads as false until sentenceFix reports availability, and stays false when there is no
    // sentenceFix.
    val correctionAvailable by
        remember(sentenceFix) { sentenceFix?.observeAvailable() ?: flowOf(false) }.collectAsState(false)
    // Because availability is part of the key, the fixer drops back to null as soon as the engine
    // reports it is unavailable.
    val correction: SentenceFixer? = remember(sentenceFix, target, correctionAvailable) {
        val engine = sentenceFix?.takeIf { correctionAvailable }
        if (engine != null && target != null) {
            TranscriptSentenceFixer(engine, target)
        } else {
            null
        }
    }
    // Each optional presenter's state is collected only when that presenter exists; otherwise the
    // value is null.
    val autoStatus = auto?.status?.collectAsState()?.value
    val notesState = notes?.state?.collectAsState()?.value
    val infoState = details?.state?.collectAsState()?.value

    // Restarts whenever the notes presenter, target, live flag or active meeting changes.
    LaunchedEffect(notes, target, live, active) { TranscriptNotesFollow(notes, target, live, active, control)() }
    // Details follow the meeting only while the info panel is open. Opening or switching the
    // panel reloads them.
    LaunchedEffect(details, target, panels.panel) {
        TranscriptInfoFollow(details, target, panels)()
    }

    // Uses the same routing as citations. Used as the notes panel's jump action, it either moves
    // the live focus or opens the segment in the viewer.
    val activateEntry = remember(live, target, viewer) {
        { segment: Long ->
            requests += 1
            if (live || target == null) focus = MeetingFocus(segment, requests)
            else viewer.open(target, segment, requests)
        }
    }
    // Note actions exist only when a notes presenter is given. They are rebuilt if that presenter
    // or the panels holder changes.
    val marking = remember(notes, panels) {
        notes?.let { presenter -> TranscriptNoteActions(panels, presenter) }
    }

    // Marks are scoped to this window's meeting. A panel cannot exist without it.
    val markedSegments = notesState?.takeIf { it.meetingId != null && it.meetingId == target }?.noted ?: emptyMap()
    // A window with no target hides the panel while keeping the selected panel in panels, so the
    // panel reappears once a target exists.
    val visiblePanel = panels.panel?.takeIf { target != null }

    // The speech-time formatter is rebuilt only when the start time or the time format changes.
    // Live and saved meetings keep separate values.
    val liveElapsed = remember(snapshot.startedAtEpochMs, timeFormat) {
        MeetingStrings.speechTime(snapshot.startedAtEpochMs, timeFormat)
    }
    val viewerElapsed = remember(viewerState.startedAtEpochMs, timeFormat) {
        MeetingStrings.speechTime(viewerState.startedAtEpochMs, timeFormat)
    }

    // The screen is tracked with the target, which may be null for a new window.
    TrackedScreen(ScreenId.TRANSCRIPT_WINDOW, target) {
        BoxWithConstraints(
            modifier
                .fillMaxSize()
                .testTag("transcript-window")
                .background(Mac.colors.textBackground),
        ) {
            // PanelFit works out the end panel from the available width. The side-panel range is
            // passed only while a panel is visible, and the resulting end supplies both the width
            // and the drag limit used below.
            val end = PanelFit.of(
                maxWidth,
                0.dp,
                null,
                sizes.sidePanel,
                PanelRanges.SIDE_PANEL.takeIf { visiblePanel != null },
            ).end
            // The conversation column takes all the width the side panel leaves.
            Row(Modifier.fillMaxSize()) {
                Column(Modifier.weight(1f)) {
                    // The leading padding is never below 20dp, even when the title-bar inset is
                    // smaller or zero.
                    ToolbarRow(
                        Modifier
                            .accessibilityToolbar(MainLayoutStrings.RECORDING_BAR)
                            .fillMaxWidth()
                            .height(TranscriptBarHeight)
                            .padding(start = titleBarInset.coerceAtLeast(20.dp), end = 14.dp),
                        trailing = {
                            RecorderNotice(recorderState)
                            if (live && active != null) {
                                // The auto-agents button and the recorder controls appear only
                                // while this window is live and the session has an active meeting.
                                auto?.let { AutoAgentsButton(autoStatus, it::toggle) }
                                ToolbarGroup(Modifier.testTag("transcript-recorder")) {
                                    Spacer(Modifier.width(8.dp))
                                    RecorderStatus(recorderState)
                                    Spacer(Modifier.width(4.dp))
                                    RecorderControls(recorderState, recorder)
                                }
                            }
                            if (target != null) {
                                ToolbarGroup {
                                    // The new-note action opens the notes panel before starting a
                                    // new note, so the note appears in a visible panel. It is null
                                    // when there is no notes presenter.
                                    PanelButtons(
                                        panels.panel,
                                        true,
                                        panels::toggle,
                                        notes?.let { presenter ->
                                            {
                                                panels.panel = SidePanel.NOTES
                                                presenter.startNew()
                                            }
                                        },
                                    )
                                    // Renders nothing when there is no assistant.
                                    More(assistant)
                                }
                            }
                        },
                        center = {
                        ToolbarTitle(
                            title,
                            Modifier.testTag("transcript-title").weight(1f, fill = false),
                            LibraryStrings.RENAME_TITLE,
                            when {
                                // The subtitle is empty for a new window, shows a speaker count
                                // while live, and otherwise comes from the viewer header detail.
                                target == null -> null
                                live -> TranscriptLayoutStrings.live(snapshot.speakers.size)
                                else -> viewerState.header?.detail
                            },
                            if (target != null && onRename != null) { { renaming = true } } else null,
                        )
                        },
                    )
                    Box(
                        Modifier.weight(1f).fillMaxWidth().accessibilityGroup(MainLayoutStrings.CONVERSATION),
                    ) {
                        // The order of branches matters: a missing target wins first, then a live
                        // session with no sentences and no review shows the listening placeholder.
                        when {
                            target == null ->
                                Empty(TranscriptLayoutStrings.PREPARE)
                            live && snapshot.sentences.isEmpty() && snapshot.review == null ->
                                Empty(TranscriptLayoutStrings.LISTENING)
                            // Keying on target resets the pane's internal state when the window
                            // changes meeting.
                            live -> key(target) {
                                MeetingPane(
                                    sentences = snapshot.sentences,
                                    speakers = snapshot.speakers,
                                    review = snapshot.review,
                                    corrections = corrections,
                                    focus = focus,
                                    cards = cards,
                                    composer = composer,
                                    assistant = actions,
                                    time = liveElapsed,
                                    suggestions = suggestions,
                                    notes = marking,
                                    noted = markedSegments,
                                    fixer = correction,
                                    recognizeVoices = recognizeVoices,
                                    voices = snapshot.voices,
                                )
                            }
                            else -> key(viewerState.meetingId) {
                                // Speakers for a saved meeting are derived from its sentences:
                                // non-null, distinct and sorted. For example, speakers 2, null, 1,
                                // 2 give [1, 2].
                                val sentences = viewerState.sentences
                                // The saved pane takes its focus from the viewer and edits through
                                // the viewer, unlike the live pane, which uses local focus and
                                // speaker corrections.
                                MeetingPane(
                                    sentences = sentences,
                                    speakers = sentences.mapNotNull { it.speaker }.distinct().sorted(),
                                    header = viewerState.header,
                                    focus = viewerState.focus,
                                    edits = viewer,
                                    cards = cards,
                                    composer = composer,
                                    assistant = actions,
                                    time = viewerElapsed,
                                    suggestions = suggestions,
                                    notes = marking,
                                    noted = markedSegments,
                                    fixer = correction,
                                    recognizeVoices = recognizeVoices,
                                    voices = viewerState.voices,
                                )
                            }
                        }
                    }
                }
                // The resize handle and the panel are drawn only while a panel is visible.
                visiblePanel?.let { side ->
                    TrackedScreen(side.screen, viewed = false) {
                        // Dragging writes the new width into sizes, which feeds the next PanelFit
                        // pass.
                        ResizeHandle(
                            end.width,
                            PanelRanges.SIDE_PANEL,
                            PanelSide.END,
                            PanelStrings.SIDE_PANEL,
                            { sizes.sidePanel = it },
                            limit = end.limit,
                            element = ElementId.RESIZE_SIDE_PANEL,
                        )
                    }
                    // Closing the panel clears the selection, so the toolbar buttons show it as
                    // closed too.
                    SidePanelView(
                        side,
                        onClose = { panels.panel = null },
                        width = end.width,
                        notes = if (notes != null && notesState != null) {
                            {
                                NotesPanel(
                                    state = notesState,
                                    presenter = notes,
                                    time = if (live) liveElapsed else viewerElapsed,
                                    onJump = activateEntry,
                                )
                            }
                        } else {
                            null
                        },
                        info = details?.let { { InfoPanel(infoState, timeFormat) } },
                    )
                }
            }

            // Drawn after the row inside the same box, so recorder overlays and the sheets below
            // cover the whole window.
            RecorderOverlays(recorderState, recorder)
            if (notes != null && notesState != null) {
                TrackedScreen(ScreenId.MEETING_NOTES, viewed = false) { NoteSheets(notesState, notes) }
            }
            // The rename sheet needs the flag, a target and a rename callback. Saving closes the
            // sheet before handing the target and the new name to onRename.
            if (renaming && target != null && onRename != null) {
                Scrim {
                    TrackedSheet(ElementId.SAVE_NAME) {
                        RenameSheet(
                            current = title,
                            onCancel = { renaming = false },
                            onSave = { value ->
                                renaming = false
                                onRename(target, value)
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun RenameSheet(current: String, onCancel: () -> Unit, onSave: (String) -> Unit) {
    // The prompt starts from the current window title, which may be the NEW or WINDOW fallback.
    TextPromptSheet(
        title = LibraryStrings.RENAME_TITLE,
        initial = current,
        confirm = LibraryStrings.RENAME_CONFIRM,
        onConfirm = onSave,
        onCancel = onCancel,
        modifier = Modifier.testTag("transcript-rename"),
        placeholder = LibraryStrings.RENAME_FIELD,
        element = ElementId.SAVE_NAME,
    )
}

@Composable
private fun Empty(text: String) {
    // Centers the placeholder text, with 32dp padding on every side.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Label(
            text,
            Mac.type.body,
            Mac.colors.secondaryLabel,
            Modifier.testTag("transcript-empty"),
        )
    }
}

@Composable
private fun More(assistant: AssistantPresenter?) {
    // Without an assistant, nothing is drawn, because both menu items act through it.
    val presenter = assistant ?: return
    MenuButton(
        glyph = Glyph.ELLIPSIS,
        description = ConversationToolbarStrings.MORE,
        items = listOf(
            MenuItem(ConversationToolbarStrings.COPY, element = ElementId.COPY_TRANSCRIPT, onClick = { presenter.copyTranscript() }),
            MenuItem(ConversationToolbarStrings.EXPORT, element = ElementId.EXPORT_TRANSCRIPT, onClick = { presenter.exportTranscript() }),
        ),
        modifier = Modifier.testTag("transcript-more"),
        element = ElementId.MORE,
    )
}
