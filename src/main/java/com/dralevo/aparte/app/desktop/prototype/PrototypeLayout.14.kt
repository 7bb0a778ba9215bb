package com.dralevo.aparte.app.desktop.prototype

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.feature.meeting.NotesStrings
import com.dralevo.aparte.feature.recorder.RecorderStrings
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.TextArea

/**
 * Content of the edit sheet: a title, the draft text box and the Save/Cancel buttons.
 * A prepared meeting gets a larger text limit and no placeholder.
 */
@Composable
private fun EditSheetContent(title: String, state: PrototypeState, prep: Boolean) {
    Heading(title, Mac.type.title3)
    TextArea(
        state.draftText, { state.draftText = it },
        state::commitEditSheet,
        state::closeEditSheet,
        // A larger limit for a prepared meeting.
        if (prep) 8000 else 4000,
        // Explicit sheet width.
        Modifier.width(SHEET_TEXT_WIDTH).testTag("proto-text"),
        label = title,
        placeholder = if (prep) null else NotesStrings.CONTEXT_PLACEHOLDER
    )
    // The buttons run the same commit and close actions as the text area's own handlers.
    Buttons(NotesStrings.SAVE, onConfirm = { state.commitEditSheet() }, onCancel = { state.closeEditSheet() })
}

@Composable
private fun GroupField(state: PrototypeState) {
    // "No group" followed by every group; the selection is staged in state.draftGroup.
    val ids = listOf(0L) + state.groups.map { it.id }
    // Labels stay index-aligned with ids, so a picked index maps straight back to its id, and 0L
    // pairs with the "No group" label.
    val labels = listOf(RecorderStrings.NO_GROUP) + state.groups.map { it.name }
    // A draft group missing from the list makes indexOf return -1, which falls back to index 0, so
    // the picker shows "No group" without changing the draft.
    val idx = ids.indexOf(state.draftGroup).coerceAtLeast(0)
    PopupPicker(RecorderStrings.GROUP, labels, idx, { i -> state.draftGroup = ids[i] })
}
