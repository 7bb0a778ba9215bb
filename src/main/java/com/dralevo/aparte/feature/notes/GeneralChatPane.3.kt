package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.PushButton

// The new-chat button: a push button in a box that clears the chat when pressed.
@Composable
fun GeneralChatNewButton(
    state: GeneralChatUiState,
    chat: GeneralChat,
) {
    // The test tag sits on the wrapping box, so tests look up "general-chat-new" there rather than
    // on the button itself.
    Box(Modifier.testTag("general-chat-new")) {
        // The press calls chat.clear only while state.canClear is true.
        PushButton(
            label = GeneralChatStrings.NEW,
            onClick = chat::clear,
            enabled = state.canClear,
            elementId = ElementId.NEW_GENERAL_CHAT,
            leadingGlyph = Glyph.NOTE_ADD,
        )
    }
}
