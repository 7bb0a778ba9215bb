/*
 * Builds the note export and lock menu entries and the Compose screens for entering a note PIN.
 * Every decision reads a NoteUiState snapshot, and every action goes to NotePresenter. The menu
 * builders pair takeIf with listOfNotNull, so an item whose condition fails is dropped instead of
 * shown disabled. LockedNote and NoteLockSheet both collect the PIN through the private PinFields,
 * which holds the typed text locally, passes it to submitPin and then clears it.
 */
package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.secrets.NoteLockState
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MenuItem
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.Sheet
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TextInput
import com.dralevo.aparte.ui.designsystem.TrackedSheet
import com.dralevo.aparte.ui.security.NotePinStrings
import com.dralevo.aparte.ui.security.NotePinForm

/**
 * Yields one export item only when the presenter can export and the state is printable, and an
 * empty list otherwise.
 */
fun noteExportMenu(
    state: NoteUiState,
    presenter: NotePresenter,
): List<MenuItem> = listOfNotNull(
    MenuItem(NoteStrings.EXPORT_MARKDOWN, enabled = true, element = ElementId.EXPORT_NOTE) { presenter.export() }
        .takeIf { presenter.canExport && state.printable },
)

/**
 * Returns no items when there is no lock state or no page id. Example: for a locked, visible note
 * with an unlocked lock state, the list holds Remove and Relock; Lock is left out because it
 * requires an unlocked note.
 */
fun noteLockMenu(
    state: NoteUiState,
    lock: NoteLockState?,
    presenter: NotePresenter,
): List<MenuItem> = if (lock == null || state.pageId == null) emptyList() else listOfNotNull(
    MenuItem(NoteLockStrings.MENU_LOCK, enabled = true, element = ElementId.LOCK_NOTE, glyph = Glyph.LOCK) {
        presenter.lockNote()
    }.takeIf { lock.available && !state.locked && state.loaded },
    MenuItem(NoteLockStrings.MENU_REMOVE, enabled = true, element = ElementId.REMOVE_NOTE_LOCK, glyph = Glyph.LOCK) {
        presenter.removeLock()
    }.takeIf { state.locked && !state.hidden },
    MenuItem(NoteLockStrings.MENU_RELOCK, element = ElementId.RELOCK_NOTES, glyph = Glyph.LOCK) {
        presenter.lockAgain()
    }.takeIf { lock.unlocked },
)

/** Opens the page first, then locks it. */
fun pageLockMenu(
    pageId: Long,
    locked: Boolean,
    lock: NoteLockState?,
    open: (Long) -> Unit,
    presenter: NotePresenter,
): List<MenuItem> = listOfNotNull(
    MenuItem(
        NoteLockStrings.MENU_LOCK,
        enabled = true,
        element = ElementId.LOCK_NOTE,
        glyph = Glyph.LOCK,
    ) {
        // Both calls get the pageId captured when the menu was built. A null lock state counts as
        // unavailable, so the list is then empty.
        open(pageId)
        presenter.lockPage(pageId)
    }.takeIf { lock?.available == true && !locked },
)

@Composable
fun LockedNote(state: NoteUiState, presenter: NotePresenter, modifier: Modifier = Modifier) {
    val pageId = state.pageId
    // Keyed on pageId, so openLocked runs again whenever the shown page id changes, including to
    // null. Other state changes do not rerun it.
    LaunchedEffect(pageId) { presenter.openLocked() }
    Box(
        modifier
            .fillMaxSize()
            .background(Mac.colors.textBackground)
            .testTag("note-locked"),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.widthIn(max = 380.dp).padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Heading(NoteLockStrings.LOCKED_TITLE, Mac.type.title2)
            Label(NoteLockStrings.LOCKED_BODY, Mac.type.body, Mac.colors.secondaryLabel)
            // Passed without cancel, so no Cancel button appears here. The text field still
            // receives cancelPrompt as its cancel callback.
            PinFields(state, presenter, NoteLockStrings.OPEN, ElementId.UNLOCK_NOTE)
        }
    }
}

/** Shown only while the prompt asks to lock a note or to create the PIN. */
@Composable
fun NoteLockSheet(state: NoteUiState, presenter: NotePresenter) {
    if (state.prompt != LockPrompt.LOCK && state.prompt != LockPrompt.CREATE) return
    val create = state.prompt == LockPrompt.CREATE
    val title = if (create) NotePinStrings.CREATE_TITLE else NoteLockStrings.LOCK_TITLE
    Scrim { TrackedSheet(if (create) ElementId.CREATE_NOTE_PIN else ElementId.LOCK_NOTE) {
        // remember(presenter) keeps one callback instance across recompositions for as long as the
        // presenter stays the same.
        Sheet(title, onDismiss = remember(presenter) { presenter::cancelPrompt }, Modifier.testTag("note-lock-sheet")) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Heading(title, Mac.type.headline)
                Label(NoteLockStrings.LOCK_BODY, Mac.type.body)
                val form = presenter.pinForm
                // A CREATE prompt with no pinForm falls back to plain PinFields, still labelled
                // with the create title.
                if (create && form != null) {
                    // This state shadows the NoteUiState parameter, so inside this branch only the
                    // form's own state is read.
                    val state by form.state.collectAsState()
                    if (!state.legacy) Label(NotePinStrings.ABOUT, Mac.type.body, Mac.colors.secondaryLabel)
                    NotePinForm(form, submitText = NotePinStrings.CREATE_AND_LOCK)
                } else {
                    PinFields(state, presenter, NoteLockStrings.LOCK, ElementId.LOCK_NOTE, cancel = true)
                }
            }
        }
    } }
}

@Composable
private fun PinFields(
    state: NoteUiState,
    presenter: NotePresenter,
    action: String,
    element: ElementId,
    cancel: Boolean = false,
) {
    val pageId = state.pageId
    val pid = state.prompt
    // The PIN is reset to empty when the page or the prompt changes, so text typed for one prompt
    // does not carry into another.
    var pin by remember(pageId, pid) { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // A missing lockState flow leaves lock null, which hides the Touch ID button.
    val lock = presenter.lockState?.collectAsState()?.value
    // Focus the PIN field whenever the prompt changes; a failed request is ignored.
    LaunchedEffect(pid) { runCatching { focus.requestFocus() } }
    // Empty input is ignored. Once the PIN is handed to the presenter, the field is cleared at
    // once whether or not the PIN is accepted. A rejection shows up later through state.lockError.
    val submit = {
        if (pin.isNotEmpty()) {
            presenter.submitPin(pin)
            pin = ""
        }
    }
    // Input is cut to PIN_MAX characters, so pasting 250 characters keeps the first 200.
    TextInput(
        pin,
        { pin = it.take(PIN_MAX) },
        submit,
        remember(presenter) { presenter::cancelPrompt },
        Modifier.fillMaxWidth().testTag("note-lock-pin"),
        focus,
        NoteLockStrings.PIN,
        secure = true,
    )
    state.lockError?.let { StatusText(StatusKind.ERROR, it) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        if (cancel) PushButton(NoteLockStrings.CANCEL, remember(presenter) { presenter::cancelPrompt }, element = ElementId.CANCEL)
        // The Touch ID button appears only when the lock state reports touchId, and it is disabled
        // while a lock operation is busy.
        if (lock?.touchId == true) {
            PushButton(
                NoteLockStrings.TOUCH_ID,
                remember(presenter) { presenter::useTouchId },
                enabled = !state.lockBusy,
                element = ElementId.UNLOCK_NOTE_TOUCH_ID,
            )
        }
        // The primary button is enabled only when the field holds text and no lock operation is
        // busy.
        PushButton(
            action,
            submit,
            Modifier.testTag("note-lock-submit"),
            prominent = true,
            enabled = pin.isNotEmpty() && !state.lockBusy,
            element = element,
        )
    }
}

/**
 * Upper bound on the number of characters the PIN field keeps.
 */
private const val PIN_MAX = 200
