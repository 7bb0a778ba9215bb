package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.agenda.CalendarUiState
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AssistantUiState
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.MeetingInfo
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.meeting.NotesUiState
import com.dralevo.aparte.feature.meeting.SentenceFixer
import com.dralevo.aparte.feature.notes.FoundSource
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.GeneralChatUiState
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NotePlace
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.notes.NoteUiState
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.ui.designsystem.PanelInsets
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.accessibilityTransparent
import com.dralevo.aparte.ui.designsystem.floatingPanel
import kotlinx.coroutines.launch

/**
 * Most presenters are optional. When one is null, the actions that depend on it become no-ops, and
 * states fall back to their defaults.
 */
@Composable
fun MainLayout(
    library: LibraryPresenter,
    notes: NotesPresenter? = null,
    transcript: TranscriptEmbeds? = null,
    assistant: AssistantPresenter? = null,
    recorder: RecorderPresenter,
    notesState: NotesUiState? = null,
    meetingInfo: MeetingInfoPresenter? = null,
    infoState: MeetingInfo = MeetingInfo(),
    assistantState: AssistantUiState = AssistantUiState(),
    notesOf: Map<String, String> = emptyMap(),
    note: NotePresenter? = null,
    noteAssistant: NoteAssistant? = null,
    noteUi: NoteUiState = NoteUiState(),
    generalChat: GeneralChat? = null,
    generalChatUi: GeneralChatUiState = GeneralChatUiState(),
    speakerAttribution: SpeakerCorrections? = null,
    recognizeVoices: Boolean = false,
    sentenceFix: SentenceFixer? = null,
    autoAgents: AutoAgents = AutoAgents.None,
    calendar: CalendarPresenter? = null,
    calendarUi: CalendarUiState = CalendarUiState(),
    windowState: MainWindowState? = null,
    meetingAudit: Map<String, Int> = emptyMap(),
    auditingMeetingId: String? = null,
) {
            BoxWithConstraints {
                // Start and end widths are fitted together against maxWidth, so the sidebar and
                // the end panel cannot jointly exceed the available space.
                val shownFit = PanelFit.of(maxWidth, sizes.sidebar, PanelRanges.SIDEBAR, endWidth, endRange)
                val sidebarFull = shownFit.start.width
                // The box width scales by sidebarShown while the Sidebar below is still laid out
                // at sidebarFull and clipped. For example, a 280.dp sidebar at 0.5 shows 140.dp of
                // a 280.dp layout, so its content does not reflow.
                val sidebarWidth = sidebarFull * sidebarShown
                // With the sidebar hidden, the end panel is refitted against a zero-width start,
                // so it can use the width the sidebar would otherwise take.
                val end =
                    if (window.sidebarVisible) shownFit.end
                    else PanelFit.of(maxWidth, 0.dp, null, endWidth, endRange).end
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    if (!sidebarCollapsed) {
                        Box(
                            Modifier.testTag("sidebar")
                                .accessibilityTransparent()
                                .width(sidebarWidth)
                                .fillMaxHeight()
                                .clipToBounds()
                                .floatingPanel(PanelInsets.Start, translucent),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            TrackedScreen(ScreenId.LIBRARY) {
                                // The `?: Unit` keeps each callback's result Unit whether or not a
                                // note presenter exists. With note null, these actions are no-ops.
                                Sidebar(
                                    width = sidebarFull,
                                    libraryQuery = libraryState.query,
                                    onLibraryQueryChange = library::setQuery,
                                    onNotesQueryChange = { id, query -> note?.setQuery(id, query) ?: Unit },
                                    onSelectNotesPage = { id -> note?.selectPage(id) ?: Unit },
                                    onCreateMainPage = { note?.createMainPage() ?: Unit },
                                    onDeleteNoteItem = { id -> note?.deleteItem(id) ?: Unit },
                                    showChat = showChat,
                                    chatState = generalChatUi,
                                    sidebar = SidebarState(
                                        library = libraryState,
                                        onUnlockNotes = { note?.unlock() ?: Unit },
                                        onLockNotes = { note?.lock() },
                                        noteLock = noteLock,
                                        onUnlockApp = { noteLock?.unlock() },
                                    ),
                                    itemState = ItemState(activeMeetingId = active, exportState = recorderState.export),
                                    onBack = { window.toggleSidebar() },
                                    onOpenLiveNav = {
                                        recorder.openBarFromNav()
                                        recorderState.activeId?.let(liveWindow)
                                    },
                                    searchFocus = searchFocus,
                                    agenda = agenda,
                                    titleBarInset = titleBarInset,
                                    onNewMeeting = { recorder.startMeeting(null, null) },
                                    onAccounts = { calendar?.openAccounts() },
                                    onOpenTemplate = { id -> note?.openTemplate(id) },
                                    onEditTemplate = { id -> note?.editTemplate(id) },
                                    onDeleteTemplate = { id -> note?.deleteTemplate(id) },
                                    onCalendar = { if (calendar != null) window.openCalendar() },
                                    onLibraryChanged = library::refresh,
                                    onDelete = { library.pendingDelete = it },
                                    onDismissCalendarEvent = { calendar?.dismiss(it) },
                                )
                            }
                        }
                        TrackedScreen(ScreenId.LIBRARY, enabled = false) {
                            // Resizing is bounded by the current end panel fit, so widening the
                            // sidebar respects the space the end panel needs.
                            PanelResizer(
                                onResize = { delta -> sizes.resizeSidebar(delta, sidebarFull, shownFit.end) },
                                onReset = { sizes.resetSidebar(shownFit.end) },
                                modifier = Modifier.fillMaxHeight(),
                            )
                        }
                    }
                    // Exactly one main pane is shown, checked in this order: calendar, then
                    // general chat, then a note, and meeting content otherwise.
                    if (showCalendar) {
                        CalendarContent(
                            calendar,
                            calendarUi,
                            timeFormat,
                            window,
                            end,
                            if (sidebarCollapsed) titleBarInset.coerceAtLeast(8.dp) else 14.dp,
                            { BarButtons(sidebarCollapsed, window, recorder, liveWindow, active, library, recorderState) },
                            openAccounts,
                            openAccounts,
                            { PlayPill(overlays, recorder, recorderState) },
                        )
                    } else if (showChat) {
                        // When collapsed, the bar controls sit beside the window title bar, so the
                        // inset follows titleBarInset with an 8.dp floor. Otherwise it is a fixed
                        // 14.dp.
                        val topInset = if (sidebarCollapsed) titleBarInset.coerceAtLeast(8.dp) else 14.dp
                        // Keyed on library, note and openTemplate, so the same callback instance
                        // is reused until one of them changes.
                        val openSource: (FoundSource) -> Unit =
                            remember(library, note, openTemplate) {
                                { found: FoundSource ->
                                    val noteId = found.noteId
                                    val templateId = found.templateId
                                    // The order is note first, then template, then meeting. A
                                    // source with none of the three ids does nothing.
                                    when {
                                        noteId != null -> note?.switchTo(noteId)
                                        templateId != null -> openTemplate(templateId)
                                        else -> found.meetingId?.let { library.openHit(it, found.position) }
                                    }
                                }
                            }
                        // The ask callback is null when there is no assistant presenter, and it is
                        // remembered per presenter otherwise.
                        GeneralChatContent(
                            generalChat,
                            generalChatUi,
                            topInset,
                            openSource,
                            onSettings,
                            { BarButtons(sidebarCollapsed, window, recorder, liveWindow, active, library, recorderState) },
                            { RecordingDot(recorderState) },
                            { PlayPill(overlays, recorder, recorderState) },
                            assistant?.let { presenter ->
                                remember(presenter) { { question: String -> presenter.ask(question) } }
                            },
                            remember(library) { library::addDroppedFile },
                        )
                    } else if (showNote) {
                        // Same inset rule as the chat pane: titleBarInset with at least 8.dp when
                        // collapsed, and 14.dp otherwise.
                        val topInset = if (sidebarCollapsed) titleBarInset.coerceAtLeast(8.dp) else 14.dp
                        // Without a transcript source, embed is null and no recording bar is
                        // offered inside notes.
                        val embed = transcript?.let { source ->
                            @Composable { meetingId: String, title: String ->
                                NoteRecordingBar(source, control, recorder, liveWindow, library, recorderState, meetingId, title)
                            }
                        }
                        NoteContent(
                            note,
                            noteUi,
                            pageId,
                            noteAssistant,
                            library,
                            libraryState,
                            window,
                            end,
                            topInset,
                            remember(assistant, scope, note, library) {
                                { text: String -> scope.launch { assistant?.askNotes(text, note, library) } }
                            },
                            onSettings,
                            close,
                            { BarButtons(sidebarCollapsed, window, recorder, liveWindow, active, library, recorderState) },
                            { PlayPill(overlays, recorder, recorderState) },
                            remember(recorder, noteUi, note, pageId, noteAssistant) {
                                { place: NotePlace -> recorder.dictateInto(note, noteUi, pageId, place, noteAssistant) }
                            },
                            openTemplate,
                            embed,
                        )
                    } else {
                        // The planned flag is true only when the shown row exists and its status
                        // is PLANNED. A null shownRow counts as not planned.
                        TrackedScreen(contentScreen(showLive, live, shownRow?.status == MeetingStatus.PLANNED), shown) {
                            MeetingContent(
                                window = window,
                                sidebarCollapsed = sidebarCollapsed,
                                titleBarInset = titleBarInset,
                                shownRow = shownRow,
                                library = library,
                                recorder = recorder,
                                recorderState = recorderState,
                                liveWindow = liveWindow,
                                activeMeetingId = active,
                                barVisible = bar,
                                onToggleBar = onToggleBar,
                                notes = notes,
                                notesState = notesState,
                                assistant = assistant,
                                assistantState = assistantState,
                                onMeeting = close,
                                showLive = showLive,
                                liveMeetingId = live,
                                autoAgents = autoAgents,
                                autoStatus = autoStatus,
                                viewerState = viewerState,
                                viewer = viewer,
                                attribution = speakerAttribution,
                                recognizeVoices = recognizeVoices,
                                autoCards = cards,
                                composer = composer,
                                actions = actions,
                                liveTime = liveTime,
                                pastTime = pastTime,
                                nameSuggestions = suggestions,
                                noteActions = noteActions,
                                notesOf = notesOf,
                                sentenceFix = sentenceFix,
                                overlays = overlays,
                                snapshot = snapshot,
                                liveFocus = liveFocus,
                                end = end,
                                meetingInfo = meetingInfo,
                                infoState = infoState,
                                sizes = sizes,
                                onFocus = focusOn,
                                timeFormat = timeFormat,
                                onOpenAudit = openAudit,
                            )
                        }
                    }
                }
                TrackedScreen(ScreenId.LIBRARY, enabled = false) {
                    libraryState.pendingDelete?.let { meetingId ->
                        val row = libraryState.rows.firstOrNull { it.id == meetingId }
                        // The confirm dialog is shown only while the pending id still matches a
                        // loaded row, and the row's name is used as the message.
                        if (row != null) {
                            ConfirmDialog(
                                title = Strings.deleteMeetingTitle,
                                message = row.name,
                                confirmLabel = Strings.delete,
                                cancelLabel = Strings.cancel,
                                destructive = true,
                                onConfirm = {
                                    library.deleteMeeting(meetingId)
                                    library.pendingDelete = null
                                },
                                onDismiss = { library.pendingDelete = null },
                            )
                        } else {
                            // A pending delete whose meeting is no longer in the rows is cleared
                            // rather than left set, so the dialog cannot later appear for an id
                            // that has no row.
                            library.pendingDelete = null
                        }
                    }
                }

                // The note delete dialog needs both the presenter and its state. If either is
                // null, a pending note delete is ignored here.
                if (notes != null && notesState != null) {
                    TrackedScreen(ScreenId.MEETING_NOTES, enabled = false) {
                        notesState.pendingDelete?.let { noteId ->
                            val page = notesState.pages.firstOrNull { it.id == noteId }
                            if (page != null) {
                                // The count is the number of meetings linked to this page, as
                                // reported by notesState.
                                NoteDeleteDialog(
                                    page = page,
                                    count = notesState.linkedMeetings(noteId),
                                    onConfirm = notes::confirmDeleteNote,
                                    onDismiss = notes::cancelDeleteNote,
                                )
                            } else {
                                // Same as the meeting case: a pending note delete with no matching
                                // page is cancelled instead of being kept.
                                notes.cancelDeleteNote()
                            }
                        }
                    }
                }
            }
}
