package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.assistant.AttachStrings
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.LocalMacPalette
import com.dralevo.aparte.ui.designsystem.SendButton
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults

@Composable
fun Composer(state: ComposerState, actions: AssistantActions? = null, placeholder: String? = null) {
    Surface(color = Color.Transparent) {
        WritableComposer(state, actions, placeholder)
    }
}

/**
 * The question field with its staged files, attach, insight and send controls.
 */
@Composable
private fun WritableComposer(state: ComposerState, actions: AssistantActions? = null, placeholder: String? = null) {
    // The question is held with remember, not rememberSaveable, so typed text is not kept if the
    // composition is recreated.
    var question by remember { mutableStateOf("") }
    var unknown by remember { mutableStateOf(false) }
    val c = LocalMacPalette.current
    // A whitespace-only question counts as empty. It disables the send button, and submit checks
    // it again before sending.
    val ready = question.isNotBlank()
    // The field clears only when send returns true. With no actions, or a refused send, the text
    // stays so it can be retried. The text is passed as typed, without trimming.
    val submit: () -> Unit = {
        if (ready && actions?.send(question) == true) {
            question = ""
            unknown = false
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // Staged files/images
        if (state.files.isNotEmpty()) {
            // Indices refer to positions in state.files at the time of the click. With no actions,
            // removing and toggling do nothing.
            ComposerFiles(
                files = state.files,
                onRemove = { index -> actions?.removeFile(index) },
                onToggleImage = { index -> actions?.toggleImage(index) },
            )
        }
        MessageField(
            value         = question,
            onValueChange = { text ->
                question = text
                unknown = false
            },
            placeholder   = placeholder,
            leading       = {
                if (state.canAttach) {
                    ToolbarButton(
                        glyph     = Glyph.PAPERCLIP,
                        label     = AttachStrings.ATTACH,
                        onClick   = { actions?.attach() },
                        modifier  = Modifier.testTag("attach-button"),
                        help      = AttachStrings.ATTACH_HELP,
                        iconSize  = ToolbarButtonDefaults.LargeIcon,
                        elementId = ElementId.ATTACH_TO_REQUEST,
                    )
                }
            },
            trailing      = {
                if (state.insights) {
                    ToolbarButton(
                        glyph     = Glyph.SPARKLES,
                        label     = AssistantStrings.INSIGHT,
                        onClick   = {
                            // A blank question asks for a general insight; the field clears once it is accepted
                            if (actions?.insight(question.takeIf { it.isNotBlank() }) == true) {
                                question = ""
                                unknown = false
                            }
                        },
                        modifier  = Modifier.testTag("assistant-insight-button"),
                        tint      = c.label,
                        help      = AssistantStrings.INSIGHT_HELP,
                        iconSize  = ToolbarButtonDefaults.LargeIcon,
                        elementId = ElementId.ASK_INSIGHT,
                    )
                }
                SendButton(
                    label     = AssistantStrings.SEND,
                    onClick   = submit,
                    modifier  = Modifier.testTag("assistant-send"),
                    enabled   = ready,
                    help      = AssistantStrings.SEND_HELP,
                    elementId = ElementId.SEND_REQUEST,
                )
            },
        )
        // The picker is shown only when there is at least one model, so an empty list hides model
        // selection entirely.
        if (state.models.isNotEmpty()) {
            ModelPicker(
                models   = state.models,
                onSelect = { index -> actions?.selectModel(index) },
            )
        }
    }
}
