package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.session.SpeakerCorrections
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryRow
import com.dralevo.aparte.feature.library.LibrarySheets
import com.dralevo.aparte.feature.library.LibraryUiState
import com.dralevo.aparte.feature.meeting.AssistantActions
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AssistantUiState
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.AutoStatus
import com.dralevo.aparte.feature.meeting.ComposerState
import com.dralevo.aparte.feature.meeting.MeetingFocus
import com.dralevo.aparte.feature.meeting.MeetingInfo
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingPane
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.NameSuggestions
import com.dralevo.aparte.feature.meeting.NoteActions
import com.dralevo.aparte.feature.meeting.NoteCard
import com.dralevo.aparte.feature.meeting.NoteSheets
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.meeting.NotesUiState
import com.dralevo.aparte.feature.meeting.PrepRoom
import com.dralevo.aparte.feature.meeting.SentenceFixer
import com.dralevo.aparte.feature.recorder.RecorderOverlays
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.recorder.RecorderUiState
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ToolbarRow
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.accessibilityToolbar
import com.dralevo.aparte.ui.designsystem.accessibilityTransparent

// Parts of the MainLayout composable: the main content row with its toolbar,
// conversation column and side panel, plus the library and note sheets.
@Composable
private fun RowScope.MainLayoutContent(
  window: MainWindowState,
  collapsed: Boolean,
  titleBarInset: Dp,
  shownRow: LibraryRow?,
  library: LibraryPresenter,
  recorder: RecorderPresenter,
  liveWindow: ((MeetingId) -> Unit)?,
  active: MeetingId?,
  recorderState: State<RecorderUiState>,
  bar: Boolean?,
  notes: NotesPresenter?,
  assistant: AssistantPresenter?,
  onToggleBar: () -> Unit,
  close: () -> Unit,
  showLive: Boolean,
  auto: AutoAgents,
  viewerState: State<ViewerState>,
  autoStatus: AutoStatus?,
  live: MeetingId?,
  corrections: SpeakerCorrections,
  cards: List<NoteCard>,
  composer: ComposerState?,
  actions: AssistantActions?,
  liveTime: (Long) -> String,
  suggestions: NameSuggestions,
  noteActions: NoteActions,
  noted: Map<String, String>,
  fixer: SentenceFixer,
  recognizeVoices: Boolean,
  assistantState: AssistantUiState?,
  viewer: MeetingViewer,
  pastTime: (Long) -> String,
  overlays: Boolean,
  snapshot: State<SessionSnapshot>,
  liveFocus: MutableState<MeetingFocus?>,
  end: PanelFrame,
  notesState: NotesUiState?,
  info: MeetingInfoPresenter?,
  sizes: PanelSizes,
  focusOn: (Long) -> Unit,
  infoState: MeetingInfo,
  timeFormat: TimeFormat,
  openAudit: (MeetingId) -> Unit,
) {
  // Inside the enclosing row, this takes all width not used by its siblings.
  Row(
    modifier = Modifier
      .testTag("content")
      .accessibilityTransparent()
      .weight(1f)
      .background(Mac.colors.textBackground),
  ) {
    // The conversation column takes the width left after the side panel.
    Column(modifier = Modifier.weight(1f)) {
      // When collapsed, the toolbar uses the title bar inset but never less than 8dp: an inset of
      // 0 gives 8dp, and 72dp stays 72dp. Expanded, it is a fixed 14dp.
      ToolbarRow(
        modifier = Modifier
          .testTag("toolbar")
          .accessibilityToolbar(MainLayoutStrings.MEETING_BAR)
          .windowToolbar(if (collapsed) titleBarInset.coerceAtLeast(8.dp) else 14.dp),
        leading = { toolbarLeadingSlot(collapsed, window, recorder, liveWindow, active, library, recorderState) },
        center = { toolbarCenterSlot(window, shownRow, bar, notes, assistant, onToggleBar, close, recorderState, library, showLive, active) },
        trailing = { toolbarTrailingSlot(shownRow, library, recorder, liveWindow, auto, viewerState, showLive, recorderState, autoStatus) })
      WindowNotice()
      // Fills the height left under the toolbar and the window notice.
      Box(
        modifier = Modifier
          .weight(1f)
          .fillMaxWidth()
          .accessibilityGroup(MainLayoutStrings.CONVERSATION)
          // Files can be dropped for import only while no meeting is shown.
          .then(if (shownRow == null) Modifier.importDrop(library) else Modifier),
      ) {
        // The live session, a planned meeting's prep room, or the viewed meeting.
        if (showLive) {
          // Keyed on the live meeting id, so a new live session discards the pane's remembered
          // state instead of carrying over the previous session's.
          key(live) {
            // While a separate live window is open, this pane shows no transcript.
            MeetingPane(
              sentences = snapshot.value.sentences.takeIf { liveWindow == null } ?: emptyList(),
              speakers = snapshot.value.speakers.takeIf { liveWindow == null } ?: emptyList(),
              review = snapshot.value.review.takeIf { liveWindow == null },
              corrections = corrections,
              focus = liveFocus.value,
              cards = cards,
              composer = composer,
              actions = actions,
              timeOf = liveTime,
              suggestions = suggestions,
              notes = noteActions,
              noted = noted,
              fix = fixer,
              recognizeVoices = recognizeVoices,
              voices = snapshot.value.voices,
            )
          }
        } else if (shownRow?.status == MeetingStatus.PLANNED && assistant != null &&
          assistantState != null && composer != null
        ) {
          // shownRow is non-null here because its status matched PLANNED. Keying on its id resets
          // the prep room when another planned meeting is shown, and the remembered start and
          // cancel lambdas are rebuilt for the new id.
          key(shownRow.id) {
            PrepRoom(
              cards = cards,
              composer = composer,
              actions = actions!!,
              prep = assistantState.prep,
              onSend = remember(assistant) { assistant::send },
              onStart = remember(recorder, shownRow) { { recorder.startPlanned(shownRow.id) } },
              onCancel = remember(library, shownRow) { { library.startCancel(shownRow.id) } },
            )
          }
        } else {
          // Keyed on the viewed meeting id, so switching meetings resets the pane's remembered
          // state.
          key(viewerState.value.meetingId) {
            // Speakers are derived from the sentences: nulls dropped, duplicates removed, then
            // sorted. For example, speakers B, A, B and none give [A, B].
            MeetingPane(
              sentences = viewerState.value.sentences,
              speakers = viewerState.value.sentences.mapNotNull { it.speaker }.distinct().sorted(),
              transcript = viewerState.value.header,
              focus = viewerState.value.focus,
              edit = viewer,
              cards = cards,
              composer = composer,
              actions = actions,
              timeOf = pastTime,
              suggestions = suggestions,
              notes = noteActions,
              noted = noted,
              fix = fixer,
              recognizeVoices = recognizeVoices,
              voices = viewerState.value.voices,
            )
          }
        }
        // Recorder overlays sit over the conversation.
        if (overlays) RecorderOverlays(recorderState.value, recorder)
      }
    }
    // The side panel opens only while a meeting is shown.
    val panelKind = window.panel?.takeIf { shownRow != null }
    // The panel choice stays in window.panel while no meeting is shown, so it is hidden rather
    // than cleared and can reappear once a row is shown again.
    if (panelKind != null) {
      TrackedScreen(panelKind.screen, primary = false) { sidePanelTracked(end, sizes) }
      // Remembered per window so the close callback keeps the same identity across recompositions.
      // Closing clears window.panel for every row, not just this one.
      val panel = remember(window) { { window.panel = null } }
      // The notes slot is passed only when both the presenter and its state exist. The info slot
      // is passed whenever the info presenter exists.
      SidePanelView(kind = panelKind, onClose = panel, width = end.width, notes = if (notes != null && notesState != null) {
        {
          notesSidePanel(notesState, notes, showLive, liveTime, pastTime, focusOn, assistant)
        }
      } else null, info = if (info == null) null else {
        { infoSidePanel(infoState, timeFormat, openAudit) }
      })
    }
  }
}

@Composable
private fun LibraryPaneContent(
  library: LibraryPresenter,
  libraryState: State<LibraryUiState>,
) {
  // Reading the state value inside this function limits recomposition on library changes to the
  // sheets.
  LibrarySheets(libraryState.value, library)
}

@Composable
private fun NoteSheetsContent(
  notesState: NotesUiState,
  notes: NotesPresenter,
) {
  NoteSheets(notesState, notes)
}
