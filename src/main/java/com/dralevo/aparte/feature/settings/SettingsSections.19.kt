package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ui.designsystem.TextInput

/** Content of the rename sheet: name field, error and Cancel/Rename buttons. */
@Composable
private fun voiceRenameSheetContent(
    text: MutableState<String>,
    save: () -> Unit,
    presenter: VoiceProfilesPresenter,
    focus: FocusRequester,
    state: VoiceProfilesUiState,
) {
    Heading(SettingsStrings.VOICE_RENAME_TITLE, Mac.type.headline)
    // Edits write straight into the caller-owned text state. Escape only clears the error and
    // leaves the sheet open.
    TextInput(
        value = text.value,
        onValueChange = { text.value = it },
        onCommit = save,
        onEscape = presenter::clearError,
        modifier = Modifier.fillMaxWidth(),
        focusRequester = focus,
        label = SettingsStrings.VOICE_NAME,
    )
    state.error?.let { StatusText(StatusKind.ERROR, it) }
    // Buttons are packed to the end with 8dp gaps. Cancel comes first, so the confirm button sits
    // rightmost.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel is disabled while busy, so the sheet cannot be cancelled from here during an
        // operation.
        PushButton(SettingsStrings.CANCEL, presenter::cancelRename, enabled = !state.busy, id = ElementId.CANCEL)
        // Rename is disabled for empty or whitespace-only names and while the presenter is busy.
        PushButton(
            SettingsStrings.VOICE_RENAME_CONFIRM,
            save,
            isDefault = true,
            enabled = text.value.isNotBlank() && !state.busy,
            id = ElementId.RENAME_VOICE,
        )
    }
}

/** Content of the delete confirmation sheet: title, body, error and Cancel/destructive confirm buttons. */
@Composable
private fun voiceDeleteSheetContent(
    title: String,
    body: String,
    state: VoiceProfilesUiState,
    presenter: VoiceProfilesPresenter,
    confirm: String,
    onConfirm: () -> Unit,
    element: ElementId,
) {
    Heading(title, Mac.type.headline)
    Label(body, Mac.type.body, Mac.colors.secondaryLabel)
    state.error?.let { StatusText(StatusKind.ERROR, it) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        PushButton(SettingsStrings.CANCEL, presenter::cancelDelete, enabled = !state.busy, id = ElementId.CANCEL)
        // The confirm button is the default action, styled as destructive, and is blocked while
        // busy like Cancel.
        PushButton(confirm, onConfirm, isDefault = true, destructive = true, enabled = !state.busy, id = element)
    }
}
