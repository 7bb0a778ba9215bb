package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.TextArea

/**
 * Editor for the meeting context text. Edits stay local until Save or submit passes the current
 * text to the presenter.
 */
@Composable
private fun ContextEditor(
    initial: String,
    presenter: NotesPresenter,
) {
    // Keyed on nothing, so `initial` only seeds the first composition. Later changes to it are
    // ignored while this editor stays composed.
    var text by remember { mutableStateOf(initial) }
    val focusRequester = remember { FocusRequester() }

    // Wait one frame so the field is attached, then request focus; a failed
    // request is ignored.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { focusRequester.requestFocus() }
    }

    // Keyed only on presenter, yet it still saves the latest text. The lambda reads `text` through
    // its state holder at call time, not a value captured at creation.
    val save: () -> Unit = remember(presenter) {
        { presenter.saveContext(text) }
    }

    Column(
        modifier = Modifier.testTag("notes-context-editor"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Submitting from the field calls the same `save` as the Save button, so both paths send
        // identical text.
        TextArea(
            value = text,
            onValueChange = remember {
                { next: String -> text = next }
            },
            onSubmit = save,
            onCancel = remember(presenter) { presenter::cancelContext },
            charLimit = 4000,
            modifier = Modifier.fillMaxWidth(),
            focusRequester = focusRequester,
            accessibilityLabel = NotesStrings.CONTEXT_FIELD,
            accessibilityValue = NotesStrings.CONTEXT_PLACEHOLDER,
        )
        Label(
            text = NotesStrings.CONTEXT_DETAIL,
            typeStyle = Mac.type.caption,
            color = Mac.colors.secondaryLabel,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Uses the same presenter handler as the text area's cancel.
            PushButton(
                title = NotesStrings.CANCEL,
                onClick = remember(presenter) { presenter::cancelContext },
                elementId = ElementId.CANCEL,
            )
            PushButton(
                title = NotesStrings.SAVE,
                onClick = save,
                isDefault = true,
                elementId = ElementId.SAVE_CONTEXT,
            )
        }
    }
}
