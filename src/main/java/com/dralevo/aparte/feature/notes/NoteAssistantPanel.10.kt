package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.GroupedButton
import com.dralevo.aparte.ui.designsystem.GroupedCaption
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.GroupedSheet
import com.dralevo.aparte.ui.designsystem.IconGlyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Scrim
import com.dralevo.aparte.ui.designsystem.TintPurpose

/**
 * Row with the model picker of the note assistant. With a single model it shows that model's name instead of a picker.
 */
@Composable
internal fun ChatModelRow(
    models: List<ModelOption>,
    model: ModelChoice?,
    onChoose: (ModelChoice) -> Unit,
    element: ElementId,
    modifier: Modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 12.dp),
    leading: @Composable RowScope.() -> Unit = {},
) {
    val c = Mac.colors
    // spacedBy with Alignment.End packs leading and the picker or caption against the end edge, 8
    // dp apart.
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // With one option, its name shows as a one-line caption. With an empty list, nothing
        // follows leading.
        when {
            // The picker appears only with two or more options. The selected index is -1 when
            // model is null or matches no option. onSelect is remembered on models and onChoose,
            // so it is rebuilt only when either changes.
            models.size > 1 ->
                GroupedPicker(
                    label = NoteStrings.MODEL,
                    items = models.picks(),
                    selected = models.indexOfFirst { it.choice == model },
                    onSelect = remember(models, onChoose) { { onChoose(models[it].choice) } },
                    modifier = Modifier.testTag("note-model"),
                    modelPicker = true,
                    element = element,
                    models.trackedValues(),
                )
            else -> models.firstOrNull()?.let { Label(it.name, Mac.type.caption, c.secondaryLabel, maxLines = 1) }
        }
    }
}

/**
 * Confirmation sheet for clearing this note's chat, shown only while [NoteAssistUiState.clearing] is set.
 */
@Composable
internal fun ClearChatSheet(state: NoteAssistUiState, assistant: NoteAssistant) {
    // Returning before Scrim means no scrim or sheet is composed while clearing is false.
    if (!state.clearing) return
    Scrim {
        GroupedSheet(
            title = NoteStrings.CLEAR_CHAT_TITLE,
            icon = IconGlyph.Trash,
            onDismiss = assistant::onDismissClear,
            closeElement = NoteElement.CLEAR_CHAT_CANCEL,
            panelTestTag = "notes-clear-chat-sheet",
            stroked = false,
        ) {
            // Confirming runs confirmClearThread, while dismissing calls onDismissClear.
            GroupedCaption(NoteStrings.CLEAR_CHAT_BODY)
            GroupedButton(
                NoteStrings.CLEAR_CHAT_CONFIRM,
                TintPurpose.Destructive,
                IconGlyph.Trash,
                modifier = Modifier.fillMaxWidth(),
                element = ElementId.NOTES_CLEAR_CHAT_CONFIRM,
                onClick = assistant::confirmClearThread,
            )
        }
    }
}
