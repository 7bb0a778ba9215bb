package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.assistant.AttachmentChips
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.MessageField
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.Spinner
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText

// Content of WritableComposer's BoxWithConstraints: attachments, the message field,
// the unknown-command or routing line, and the row of skill buttons and model or
// provider controls.
@Composable
private fun BoxWithConstraintsScope.ComposerControls(
    state: ComposerState,
    actions: AssistantActions?,
    questionState: MutableState<String>,
    submit: () -> Unit,
    paste: Modifier,
    accept: Modifier,
    placeholder: String,
    c: MacPalette,
    unknownState: MutableState<Boolean>,
    ready: Boolean,
) {
    // The horizontal padding is the conversation margin for the current width minus ComposerInset.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = ConversationColumn.margin(maxWidth) - ComposerInset)
            .testTag("assistant-composer"),
    ) {
        // Attachments, the message field and the status line appear only when connected and able
        // to ask. The skills row and model or provider controls below always show.
        if (state.connected && state.canAsk) {
            AttachmentChips(
                files = state.files,
                onRemove = { actions?.removeFile(it) },
                onOpen = { actions?.openFile(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp),
            )
            // Any edit clears unknownState, so the unknown-command error disappears as soon as the
            // user types. Picking a skill empties the question.
            MessageField(
                value = questionState.value,
                onValueChange = {
                    questionState.value = it
                    unknownState.value = false
                },
                onSubmit = submit,
                onSelectSkill = { questionState.value = "" },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp),
                fieldModifier = Modifier
                    .testTag("assistant-question")
                    .then(paste)
                    .then(accept),
                placeholder = if (state.suggestNextSteps) AssistantStrings.NEXT_STEPS_SUGGESTION else placeholder,
                leading = { ComposerAttachButton(state, actions) },
                trailing = { ComposerActions(state, actions, questionState, c, submit, ready, unknownState) },
            )
            // Only one status line shows at a time. The unknown-command error wins over the
            // routing line.
            when {
                unknownState.value -> StatusText(
                    StatusKind.ERROR,
                    AssistantStrings.UNKNOWN_COMMAND,
                    Mac.type.caption,
                    Modifier.padding(start = 20.dp, top = 4.dp),
                )
                state.routing -> Label(
                    AssistantStrings.ROUTING,
                    Mac.type.caption,
                    c.secondaryLabel,
                    Modifier.padding(start = 20.dp, top = 4.dp).testTag("assistant-routing"),
                    maxLines = 1,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) plus horizontal scrolling lets any number of skills use the leftover
            // width without pushing the model controls out of the row.
            Row(
                Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState())
                    .testTag("assistant-skills"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Skill buttons stay clickable while disconnected. In that case they open settings
                // instead of running the skill.
                state.skills.forEach { skill ->
                    PushButton(
                        label = skill.name,
                        onClick = { if (state.connected) actions?.run(skill.id) else actions?.openSettings() },
                        element = ElementId.RUN_SKILL,
                    )
                }
            }
            if (state.connected) {
                // The picker needs more than one model and a valid selection index. Otherwise only
                // the current model's name is shown, and nothing at all when model is null.
                if (state.models.size > 1 && state.selectedModel >= 0) {
                    GroupedPicker(
                        label = AssistantStrings.MODEL,
                        items = state.models,
                        selected = state.selectedModel,
                        groupSeparators = true,
                        element = ElementId.CHOOSE_MEETING_MODEL,
                        // Option values are only used when they line up with the models.
                        optionValues = state.modelValues.takeIf {
                            it.size == state.models.size
                        },
                        onSelected = { actions?.selectModel(it) },
                    )
                } else {
                    state.model?.let { model ->
                        Label(AssistantStrings.model(model), Mac.type.caption, c.secondaryLabel, maxLines = 1)
                    }
                }
            } else {
                // weight with fill = false lets the label shrink and wrap to two lines, so the
                // Connect button keeps its full width.
                Label(
                    AssistantStrings.NO_PROVIDER,
                    Mac.type.caption,
                    c.secondaryLabel,
                    Modifier.weight(1f, fill = false),
                    maxLines = 2,
                )
                PushButton(
                    label = AssistantStrings.CONNECT,
                    onClick = { actions?.openSettings() },
                    element = ElementId.CONNECT_PROVIDER,
                )
            }
        }
    }
}

@Composable
private fun RowScope.ComposerAttachButton(
    state: ComposerState,
    actions: AssistantActions?,
) {
    IconButton(
        onClick = { actions?.attachFiles() },
        enabled = state.canAsk,
        modifier = Modifier.padding(start = 7.dp).size(24.dp),
    ) {
        Icon(Icons.Rounded.AttachFile, AssistantStrings.ATTACH, Modifier.size(18.dp))
    }
}

@Composable
private fun RowScope.ComposerActions(
    state: ComposerState,
    actions: AssistantActions?,
    questionState: MutableState<String>,
    c: MacPalette,
    submit: () -> Unit,
    ready: Boolean,
    unknownState: MutableState<Boolean>,
) {
    // This is the same flag that swaps the field's placeholder to the next-steps suggestion. The
    // button lets the user dismiss the suggestion and keep typing.
    if (state.suggestNextSteps) {
        PushButton(
            label = AssistantStrings.NO_SUGGESTION,
            onClick = { actions?.keepTyping() },
            leadingIcon = null,
            default = false,
            active = false,
            enabled = true,
            element = ElementId.NO_NEXT_STEP,
            modifier = Modifier.padding(end = 12.dp),
        )
    }
    // Shown while busy, to the left of the send button.
    if (state.busy) {
        Spinner(Modifier.padding(end = 12.dp))
    }
    // The rounded background follows ready, giving the accent color when the question can be sent
    // and the resting color otherwise.
    Box(
        Modifier
            .padding(end = 7.dp)
            .size(24.dp)
            .background(
                if (ready) c.accent else c.restingButton,
                RoundedCornerShape(Mac.Radius.FIELD),
            ),
    ) {
        // When actions is null, or the call yields null, the question is submitted directly
        // through submit.
        IconButton(
            onClick = { actions?.askAttachingComposerImages(questionState.value, submit) ?: submit() },
            enabled = ready,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = if (ready) c.onAccent else c.onRestingButton,
                disabledContentColor = c.secondaryLabel,
            ),
            modifier = Modifier.size(24.dp),
        ) {
            Icon(Icons.Rounded.ArrowUpward, AssistantStrings.ASK, Modifier.size(18.dp))
        }
    }
}
