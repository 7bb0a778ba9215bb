package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.storage.MeetingNotes
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TextArea

// Editor for a single note: the optional anchor citation and quote, the note field,
// and the cancel and save buttons.
@Composable
private fun NoteEditor(
    draft: NoteDraft,
    presenter: NotesPresenter,
    time: (Long) -> String,
) {
    // Keyed on draft.request, so a new request resets the field to that draft's text, while typing
    // keeps its edits across recompositions.
    val text =
        remember(draft.request) { mutableStateOf(draft.text) }
    val focus =
        remember { FocusRequester() }
    // Runs again for each new request, so every opened draft takes focus.
    LaunchedEffect(draft.request) {
        // Wait one frame so the field is attached before it takes focus.
        withFrameNanos { }
        // requestFocus throws if the requester is not yet attached to a node, so a failure is
        // dropped rather than crashing the editor.
        runCatching { focus.requestFocus() }
    }
    // The lambda reads text.value only when it runs, so it saves the latest typed text even though
    // it is remembered once per state holder.
    val save =
        remember(presenter, text) {
            {
                presenter.save(text.value)
            }
        }
    val cancel =
        remember(presenter) {
            presenter::cancel
        }
    Column(
        Modifier
            .testTag("note-editor")
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        draft.anchor?.let { anchor ->
            Label(
                AssistantStrings.cite(time(anchor.ms)),
                Mac.type.caption,
                Mac.colors.secondaryLabel,
                maxLines = 1,
            )
            anchor.quote?.let { selected ->
                Quote(MeetingNotes.quote(selected) ?: selected)
            }
        }
        val current =
            text.value
        TextArea(
            value = current,
            onValueChange = { text.value = it },
            onSubmit = save,
            onCancel = cancel,
            maxLength = 4000,
            modifier = Modifier.fillMaxWidth(),
            focusRequester = focus,
            label = NotesStrings.FIELD,
            placeholder = NotesStrings.PLACEHOLDER,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            PushButton(
                label = NotesStrings.CANCEL,
                onClick = cancel,
                role = ElementId.CANCEL,
            )
            PushButton(
                label = NotesStrings.SAVE,
                onClick = save,
                isDefault = true,
                enabled = text.value.isNotBlank(),
                role = ElementId.SAVE_NOTE,
            )
        }
    }
}
