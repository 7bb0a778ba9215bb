package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.ui.assistant.AttachmentChips
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.LocalMacTheme
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.Motion
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SidebarIcon
import com.dralevo.aparte.ui.designsystem.WhenWritable
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import com.dralevo.aparte.ui.designsystem.rememberTextSelection

/**
 * Chat panel: header, the scrolling conversation, then attachments and the compose area (only when
 * a provider is connected), and a bottom row for the provider button or the model choice.
 */
@Composable
private fun AssistChatBody(
    state: AssistUiState,
    assist: AssistEditor,
    onProviders: () -> Unit,
    chat: MacTheme,
    shape: RoundedCornerShape,
    paste: Modifier,
) {
    val c = Mac.colors
    Column(
        Modifier
            .fillMaxSize()
            .clip(shape)
            .border(Mac.contrast.hairline, Mac.contrast.border(c.separator), shape)
            // The whole panel forms one accessibility group named after the chat title.
            .accessibilityGroup(AssistStrings.TITLE),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Chat header
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SidebarIcon(Glyph.SPARKLES, tint = c.purple, boxSize = 28.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Label(
                    AssistStrings.TITLE,
                    style = Mac.type.headline,
                    color = c.label,
                    maxLines = 1,
                )
                Label(
                    if (state.connected) AssistStrings.INTRO else AssistStrings.NO_PROVIDER,
                    style = Mac.type.caption,
                    color = c.secondaryLabel,
                )
            }
        }
        HorizontalDivider()

        // The conversation
        val list = rememberLazyListState()
        val selection = rememberTextSelection()
        // Scroll to the newest entry, honouring the reduce-motion setting.
        val reduce = Mac.accessibility.reduceMotion
        // Keyed on the entry count and the busy flag, so the scroll runs again when an entry is
        // added or busy flips. Changing reduce alone does not restart it, because it is not a key.
        // With no entries nothing scrolls, which avoids index -1.
        LaunchedEffect(state.entries.size, state.busy) {
            if (state.entries.isNotEmpty()) {
                Motion.scrollToItem(list, state.entries.size - 1, reduce)
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The chat theme applies only to the conversation. The header, attachments, footer and
            // bottom row keep the surrounding theme.
            CompositionLocalProvider(LocalMacTheme provides chat) {
                chatBodyInput(selection, assist, list, state)
            }
        }
        HorizontalDivider()

        // Attachments and the compose area depend on a configured provider. When disconnected,
        // only the providers button below is offered.
        if (state.connected) {
            AttachmentChips(
                attached = state.attached,
                onRemove = assist::removeFile,
                onToggleImage = assist::toggleImage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 10.dp),
            )
            // The compose area is only shown while the field is writable for AI actions.
            WhenWritable(
                WriteAction.AI,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 10.dp),
            ) { chatBodyFooter(state, assist, paste, c) }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only one branch shows. No provider gives the button, more than one model gives a
            // picker, and one or zero models gives a plain label or nothing.
            if (!state.connected) {
                // No provider yet: offer a way to the providers settings.
                Box(Modifier.testTag("assist-no-provider")) {
                    PushButton(
                        SettingsStrings.GO_TO_PROVIDERS,
                        onProviders,
                        element = ElementId.GO_TO_PROVIDERS,
                    )
                }
            } else if (state.models.size > 1) {
                // Model picker for this editor session.
                Label(AssistStrings.MODEL, style = Mac.type.caption, color = c.secondaryLabel, maxLines = 1)
                // indexOfFirst yields -1 when the current model is not among the options, so the
                // picker is then given no matching index.
                GroupedPicker(
                    title = AssistStrings.MODEL,
                    options = state.models.picks(),
                    selected = state.models.indexOfFirst { it.choice == state.model },
                    onSelect = { chatBodyModelItem(state, assist, it) },
                    modifier = Modifier.testTag("assist-model"),
                    element = ElementId.CHOOSE_EDITOR_MODEL,
                    trackedValues = state.models.trackedValues(),
                )
            } else {
                // An empty model list shows no label at all.
                state.models.firstOrNull()?.let {
                    Label(AssistStrings.model(it.label), style = Mac.type.caption, color = c.secondaryLabel, maxLines = 1)
                }
            }
        }
    }
}
