package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.assistant.AttachStatus
import com.dralevo.aparte.ui.assistant.PendingFile
import com.dralevo.aparte.ui.designsystem.ChatBubbles
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.isPaste
import com.dralevo.aparte.ui.designsystem.pasted

private inline fun SemanticsPropertyReceiver.assistantCardViewDescription(text: String) {
    this.contentDescription = text
}

@Composable
private fun AssistantCard.assistantCardViewQuestionLabel(question: String) {
    Label(
        text = selectable(question),
        style = Mac.type.body,
        color = ChatBubbles.label,
    )
}

@Composable
private fun WritableComposer(
    state: ComposerState,
    actions: AssistantActions?,
    placeholder: String = AssistantStrings.QUESTION,
) {
    val colors = Mac.colors
    // The draft text survives configuration changes through rememberSaveable; the invalid flag
    // does not and resets to false.
    var question by rememberSaveable { mutableStateOf("") }
    var unknown by remember { mutableStateOf(false) }
    val reading = state.files.any { it.status == AttachStatus.READING }
    // Sending waits until no attachment is still READING. After that it needs either non-blank
    // text or at least one useful file, so "  " with no files is not ready.
    val ready = !reading && (question.isNotBlank() || state.files.any(PendingFile::useful))
    val submit = {
        if (ready) {
            // A null actions counts as a refused submit, so the text is kept.
            if (actions?.submit(question) == true) {
                question = ""
                unknown = false
            } else {
                // Only a refused submit whose trimmed text starts with "/" marks the field
                // invalid. The next edit clears the flag.
                unknown = question.trim().startsWith("/")
            }
        }
    }
    // Paste is intercepted only when attaching is allowed. The event is consumed only if the
    // clipboard holds files and dropFiles accepts them; a text paste returns false and reaches the
    // input unchanged.
    val paste = if (state.canAttach) Modifier.onPreviewKeyEvent { event ->
        if (!event.isPaste) return@onPreviewKeyEvent false
        val clip = pasted()
        if (clip.files.isNotEmpty() && actions?.dropFiles(clip.files) == true) true else false
    } else Modifier
    // Tab fills the next-steps request only while the field is empty. Once any text exists, every
    // key passes through, so Tab behaves normally.
    val accept = if (state.suggestNextSteps) Modifier.onPreviewKeyEvent { event ->
        if (question.isNotEmpty()) {
            false
        } else if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) {
            question = AssistantStrings.NEXT_STEPS_REQUEST
            true
        } else {
            false
        }
    } else Modifier

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Below 400dp the controls switch from one row to a wrapping layout.
        val compact = maxWidth < 400.dp
        // The controls are built as lambdas so the same content can be placed in either layout.
        val anchor = @Composable {
            AttachAnchor(
                onClick = actions?.openPicker ?: {},
                enabled = state.canAttach,
                modifier = Modifier.testTag(AssistantTestTag.ComposerAttach),
            ) {
                Icon(
                    "+",
                    color = if (state.canAttach) colors.label else colors.labelSecondary,
                    style = Mac.type.body,
                )
            }
        }
        val modelChoice = @Composable {
            ModelButton(
                state = state,
                actions = actions,
                compact = compact,
                modifier = if (compact) {
                    Modifier.testTag(AssistantTestTag.ModelPicker)
                } else {
                    Modifier.width(Mac.Metrics.composerModelWidth).testTag(AssistantTestTag.ModelPicker)
                },
            )
        }
        val field = @Composable {
            MultilineInput(
                value = question,
                onValueChange = {
                    question = it
                    if (unknown) unknown = false
                },
                placeholder = placeholder,
                invalid = unknown,
                onSubmit = { submit() },
                onEmptyEscape = { actions?.reject() },
                onAtQuery = { actions?.requestMentions(it) },
                onSlashQuery = actions?.requestCommands ?: {},
                mentionCandidates = state.mentionCandidates,
                commandCandidates = state.commandCandidates,
                onAttachMention = { actions?.attachMentions(it) },
                onAttachCommand = { actions?.attachCommands(it) },
                canAttachFile = state.canAttach,
                onAttachFile = { actions?.pickFiles() },
                onAttachRepository = { actions?.pickRepository() },
                canAttachRepository = state.canAttachRepository,
                isGenerating = state.isGenerating,
                onStop = { actions?.stop() },
                modifier = Modifier.onPreviewKeyEvent {
                    // Any Enter with a modifier is consumed here, so it never reaches onSubmit. A
                    // newline is appended only when neither Shift nor Meta is held (plain Alt or
                    // Ctrl), and it goes at the end of the text, not at the cursor.
                    if (it.type == KeyEventType.KeyDown &&
                        it.key == Key.Enter &&
                        (it.isShiftPressed || it.isMetaPressed || it.isAltPressed || it.isCtrlPressed)
                    ) {
                        if (!it.isShiftPressed && !it.isMetaPressed) question += "\n"
                        true
                    } else {
                        false
                    }
                }.testTag(AssistantTestTag.ComposerInput),
            )
        }
        val send = @Composable {
            SubmitButton(
                state = state,
                actions = actions,
                question = question,
                submit = submit,
                ready = ready,
                modelsAvailable = state.models.isNotEmpty(),
            )
        }
        if (compact) {
            // With at most three items per row, attach, model and send share the first row and the
            // input wraps onto its own row below.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(AssistantTestTag.Composer),
                horizontalArrangement = Arrangement.spacedBy(Mac.designTokens.assistantComposer.router),
                verticalArrangement = Arrangement.spacedBy(Mac.designTokens.assistantComposer.router),
                maxItemsInEachRow = 3,
            ) {
                Box(
                    Modifier
                        .width(Mac.Metrics.composerCompactButtonWidth)
                        .height(Mac.Metrics.controlHeight),
                ) { anchor() }
                Box(
                    Modifier
                        .width(Mac.Metrics.composerCompactModelWidth)
                        .height(Mac.Metrics.controlHeight),
                ) { modelChoice() }
                send()
                Box(Modifier.width(Mac.Metrics.composerCompactFieldWidth).then(accept).then(paste)) {
                    field()
                }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(AssistantTestTag.Composer),
                horizontalArrangement = Arrangement.spacedBy(Mac.designTokens.assistantComposer.stack),
                verticalAlignment = Alignment.Bottom,
            ) {
                anchor()
                modelChoice()
                // The input takes all width left over after the fixed-size controls.
                Box(Modifier.weight(1f).then(accept).then(paste)) { field() }
                send()
            }
        }
    }
}
