package com.dralevo.aparte.app.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibraryUiState
import com.dralevo.aparte.feature.library.pageMenu
import com.dralevo.aparte.feature.notes.ClearChatSheet
import com.dralevo.aparte.feature.notes.FillNoteSheet
import com.dralevo.aparte.feature.notes.FoundSource
import com.dralevo.aparte.feature.notes.InlineAt
import com.dralevo.aparte.feature.notes.LockedNote
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NoteAssistantPanel
import com.dralevo.aparte.feature.notes.NoteInline
import com.dralevo.aparte.feature.notes.NoteLockSheet
import com.dralevo.aparte.feature.notes.NoteLockStrings
import com.dralevo.aparte.feature.notes.NotePlace
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.notes.NoteTitle
import com.dralevo.aparte.feature.notes.NoteToolbarActions
import com.dralevo.aparte.feature.notes.NoteUiState
import com.dralevo.aparte.feature.notes.NoteView
import com.dralevo.aparte.feature.notes.noteExportMenu
import com.dralevo.aparte.feature.notes.noteLockMenu
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PanelSide
import com.dralevo.aparte.ui.designsystem.ResizeHandle
import com.dralevo.aparte.ui.designsystem.TrackedScreen
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.accessibilityToolbar
import com.dralevo.aparte.ui.designsystem.accessibilityTransparent

/**
 * The note page: its toolbar, the page itself (or the lock screen over a hidden note), the sheets
 * over it, and the note assistant docked beside it when that panel is open.
 *
 * The toolbar starts at [toolbarStart], leaving room for the window's own controls.
 */
@Composable
internal fun RowScope.NoteContent(
    note: NotePresenter,
    followed: NoteUiState,
    pageId: Long,
    assistant: NoteAssistant?,
    library: LibraryPresenter,
    libraryState: LibraryUiState,
    window: MainWindowState,
    assistantFrame: PanelFrame,
    toolbarStart: Dp,
    onLink: (String) -> Unit,
    openSettings: () -> Unit,
    onClose: () -> Unit,
    /** What the toolbar carries before the title. */
    leading: @Composable RowScope.() -> Unit,
    /** Content drawn over the page. */
    overlays: @Composable () -> Unit,
    /** Dictation into the note at a given place (null = not offered). */
    onTranscribe: ((NotePlace) -> Unit)? = null,
    /** Opens a template named by a citation (does nothing by default). */
    openTemplate: (String) -> Unit = {},
    /** Renders a meeting inside a page, given its id and title (null = none). */
    meetingCard: (@Composable (id: String, title: String) -> Unit)? = null,
) {
    // Until the presenter follows this page, show a blanked copy of the followed state.
    val state = if (followed.pageId == pageId) followed else followed.copy(
        pageId = pageId,
        title = "",
        text = "",
        loaded = false,
        flash = emptySet(),
    )
    // Null when the library has no row for this page; the title then falls back to the note state
    // and the caption to an empty string.
    val row = libraryState.pageRow(pageId)
    val lockState = note.lockState?.collectAsState()?.value
    val locked = state.locked
    val assistState = assistant?.state?.collectAsState()?.value
    val closed = state.hidden
    // A hidden note keeps the panel closed without clearing the window flag, so the panel comes
    // back once the note is shown again.
    val panel = window.noteAssistant && assistant != null && assistState != null && !closed
    // With no assistant state the count stays 0, and the effect below then never opens the panel.
    val reveal = assistState?.reveal ?: 0
    // A reveal request opens the assistant panel.
    LaunchedEffect(reveal) {
        // The effect reruns on each new count, so every fresh reveal request reopens the panel
        // even after the user closed it. It only ever sets the flag; closing is left to the
        // toolbar toggle.
        if (reveal > 0) window.noteAssistant = true
    }
    // Inline prompts only while the assistant is connected and the note is not hidden; an inline
    // run is shown only on the page it belongs to.
    val ask = assistant?.takeIf { assistState?.connected == true && !closed }
        ?.let { presenter -> remember(presenter) { { text: String, at: InlineAt -> presenter.prompt(text, at) } } }
    // An inline run on another page yields null, so a run is never drawn into the wrong note.
    val inline = assistState?.inline?.takeIf { state.pageId == assistState.pageId }
    val noteInline = NoteInline(ask, inline)
    TrackedScreen(ScreenId.NOTE, state.pageId) {
        Row(
            Modifier
                .testTag("content")
                .accessibilityTransparent()
                .weight(1f)
                .background(Mac.colors.textBackground),
        ) {
            // Takes the width the assistant panel leaves over.
            Column(Modifier.weight(1f)) {
                Row(
                    Modifier
                        .testTag("toolbar")
                        .accessibilityToolbar(MainLayoutStrings.NOTE_BAR)
                        .windowToolbar(start = toolbarStart),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The caller's items come first, before the title.
                    leading()
                    NoteTitle(
                        title = row?.title ?: state.title,
                        kind = row?.let { libraryState.pageCaption(it) } ?: "",
                        modifier = Modifier.weight(1f),
                    )
                    // The action lambdas are remembered per presenter, so the toolbar gets the
                    // same instances on every recomposition.
                    NoteToolbarActions(
                        scope = this,
                        state = state,
                        presenter = note,
                        assistant = panel,
                        onAssistant = remember(window) { { window.noteAssistant = !window.noteAssistant } },
                        // A locked note takes no attachments.
                        onAttach = note.takeIf { it.canAttach && !locked }?.let { p -> remember(p) { { p.attachFiles() } } },
                        more = row?.let { pageMenu(it, libraryState, library) }.orEmpty() +
                            noteExportMenu(state, note) + noteLockMenu(state, lockState, note),
                        onClose = onClose,
                        // A locked note takes no dictation; from the toolbar it goes to the end of the note.
                        onTranscribe = onTranscribe?.takeIf { !locked }
                            ?.let { transcribe -> remember(transcribe) { { transcribe(NotePlace.End) } } },
                        onPrint = note.takeIf { it.canPrint && !closed }?.let { p -> remember(p) { { p.print() } } },
                    )
                }
                // Above the page, not drawn over it.
                WindowNotice()
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .accessibilityGroup(state.title.ifEmpty { MainLayoutStrings.NOTE_BAR }),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A hidden note shows the lock screen instead of its text. A locked but not
                    // hidden note still shows its text, only without dictation.
                    if (state.hidden) {
                        LockedNote(state, note)
                    } else {
                        NoteView(
                            state = state,
                            presenter = note,
                            onLink = onLink,
                            // Null when the note cannot take attachments or is locked.
                            onAttach = note.takeIf { it.canAttach && !locked }?.let { p -> remember(p) { { place: NotePlace -> p.attachFiles(place) } } },
                            // A locked note takes no dictation.
                            onTranscribe = onTranscribe?.takeIf { !locked },
                            meetingCard = meetingCard,
                            inline = noteInline,
                        )
                    }
                    // Drawn whether or not the note is hidden. Later children of this Box draw
                    // over earlier ones, so the lock sheet sits over the page, the overlays over
                    // the lock sheet, and the assistant's sheets on top.
                    NoteLockSheet(state, note)
                    overlays()
                    // The assistant's sheets need both the presenter and its current state.
                    if (assistant != null && assistState != null) {
                        ClearChatSheet(assistState, assistant)
                        FillNoteSheet(assistState, assistant)
                    }
                }
            }
            // This is true only when the assistant and its state are both non-null, which the
            // non-null assertions in the panel call rely on.
            if (panel) {
                ResizeHandle(
                    width = assistantFrame.width,
                    range = PanelRanges.NOTE_ASSISTANT,
                    side = PanelSide.END,
                    label = PanelStrings.NOTE_ASSISTANT,
                    onWidth = remember(window) { { width: Dp -> window.sizes.noteAssistant = width } },
                    limit = assistantFrame.limit,
                    // The note assistant sits on the trailing edge.
                    element = ElementId.RESIZE_NOTE_ASSISTANT,
                )
                // A citation opens its source.
                NoteAssistantPanel(assistState!!, assistant!!, state.kind, remember(library, note, openTemplate) { { source: FoundSource -> openCitation(source, library, note, openTemplate) } }, openSettings, width = assistantFrame.width, canAttach = note.canAttach && !locked, notice = if (locked) NoteLockStrings.ASSISTANT_NOTICE else null)
            }
        }
    }
}

/**
 * Opens what a citation names: a moment of a meeting, a template, or a line of a page.
 */
fun openCitation(source: FoundSource, library: LibraryPresenter, note: NotePresenter, openTemplate: (String) -> Unit = {}) {
    // Each kind of citation goes to its own target; a template only opens through the given
    // callback, which does nothing by default.
    when (source) {
        is FoundSource.Moment -> library.openMoment(source.meetingId, source.segmentId)
        is FoundSource.Line ->
            library.selectPage(source.pageId).also {
                // The note follows and reveals the line only once the library has selected that page.
                if (library.state.value.page == source.pageId) {
                    // The note follows the page before the reveal, so the line is looked up in
                    // that page's text.
                    note.follow(source.pageId)
                    note.reveal(source.line)
                }
            }
        is FoundSource.Template -> openTemplate(source.id)
    }
}
