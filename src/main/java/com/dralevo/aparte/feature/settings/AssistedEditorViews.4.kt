package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.assistant.FileDropArea
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.isPaste
import com.dralevo.aparte.ui.designsystem.pasted

@Composable
private fun AssistChat(
    state: AssistUiState,
    assist: AssistEditor,
    onProviders: () -> Unit,
    modifier: Modifier,
) {
    Mac.colors
    val theme = Mac.theme
    // Keyed on theme, so the chat's one-step-larger type is rebuilt only when the theme changes.
    val chat = remember(theme) { theme.copy(type = theme.type.larger(1)) }
    val shape = RoundedCornerShape(10.dp)
    // A paste key press with files on the clipboard attaches them as a drop would.
    val paste = if (state.canAttach && state.connected) {
        Modifier.onPreviewKeyEvent(
            remember(assist) {
                { event: KeyEvent ->
                    if (!event.isPaste) {
                        false
                    } else {
                        val files = pasted().files
                        // Returns true, consuming the key press, only when the clipboard held
                        // files and dropFiles accepted them; otherwise the event goes on to the
                        // focused child.
                        files.isNotEmpty() && assist.dropFiles(files)
                    }
                }
            },
        )
    } else {
        Modifier
    }
    FileDropArea(
        enabled = state.canAttach && state.connected,
        onDrop = remember(assist) { assist::dropFiles },
        modifier = modifier.clip(shape),
    ) {
        AssistChatContent(state, assist, onProviders, chat, shape, paste, this)
    }
}
