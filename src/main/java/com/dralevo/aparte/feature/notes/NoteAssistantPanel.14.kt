package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp

import com.dralevo.aparte.ai.skills.AppChoice
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.MacTheme

private fun choiceSemantics(choice: AppChoice, semantics: SemanticsPropertyReceiver) {
    // Empty parts are dropped so no stray comma appears. A label "A" with an empty detail reads
    // "A".
    semantics.contentDescription = listOf(choice.label, choice.detail)
        .filter { it.isNotEmpty() }
        .joinToString(", ")
}

private fun citationSemantics(citation: NoteCitation, semantics: SemanticsPropertyReceiver) {
    // With no quote, only the label is read, without a trailing colon.
    semantics.contentDescription = if (citation.quote.isEmpty()) citation.label
    else citation.label + ": " + citation.quote
}

@Composable
private fun chatComposerContent(
    input: String,
    attached: List<String>,
    canAttach: Boolean,
    canSend: Boolean,
    busy: Boolean,
    placeholder: String,
    chat: ChatInput,
    sendElement: ElementId,
    stopElement: ElementId,
    modifier: Modifier,
    large: Boolean,
) {
    WritableChatComposer(input, attached, canAttach, canSend, busy, placeholder, chat, sendElement, stopElement, modifier, large)
}

private fun inputSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = NoteStrings.INPUT
}

private fun onInputChange(
    input: String,
    chat: ChatInput,
    fieldState: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    fieldState.value = value
    // Only a text change reaches chat. A cursor or selection move updates the field state alone,
    // so it never sends a repeated type call.
    if (value.text != input) chat.type(value.text)
}

// Draws the placeholder under the text field while it is empty.
@Composable
private fun inputDecoration(
    placeholder: String,
    large: Boolean,
    theme: MacTheme,
    c: MacPalette,
    fieldState: MutableState<TextFieldValue>,
    inner: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        if (fieldState.value.text.isEmpty()) {
            Label(
                placeholder,
                if (large) theme.type.reading().body else theme.type.body.copy(lineHeight = 18.sp),
                color = c.placeholder,
                maxLines = 1,
            )
        }
        // Drawn after the placeholder, so the field's text and cursor sit above it in the Box.
        inner()
    }
}

private fun chooseModel(models: List<ModelOption>, onChoose: (ModelChoice) -> Unit, index: Int) {
    // An index outside the list is ignored and onChoose is not called.
    models.getOrNull(index)?.let { onChoose(it.choice) }
}
