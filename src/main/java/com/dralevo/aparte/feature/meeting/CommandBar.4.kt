package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.TextInput

@Composable
private fun AskField(assistantActions: AssistantActions, finish: () -> Unit) {
    var question by remember { mutableStateOf("") }
    var unknown by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Request focus once the first frame has been drawn; a failure is ignored.
    LaunchedEffect(Unit) {
        // Waiting one frame lets TextInput attach the requester first, since requesting focus on
        // an unattached requester throws.
        withFrameNanos {}
        runCatching { focus.requestFocus() }
    }
    val onValueChange = remember {
        { next: String ->
            question = next
            // Editing clears the error so the hint reverts to QUESTION; the guard skips a needless
            // state write.
            if (unknown) unknown = false
        }
    }
    // Keyed on the callbacks so a new action or finish isn't held stale; question is read from
    // state at submit time.
    val onSubmit = remember(assistantActions, finish) {
        {
            val trimmed = question.trim()
            // Empty or whitespace-only input shows the error and keeps the field open.
            if (trimmed.isBlank()) {
                unknown = true
            } else {
                assistantActions(trimmed)
                finish()
            }
        }
    }
    TextInput(
        value = question,
        onValueChange = onValueChange,
        onSubmit = onSubmit,
        onCancel = finish,
        modifier = Modifier
            .width(260.dp)
            .testTag("command-bar-ask"),
        focusRequester = focus,
        placeholder = CommandBarStrings.ASK,
        error = if (unknown) AssistantStrings.UNKNOWN_COMMAND else AssistantStrings.QUESTION,
    )
}
