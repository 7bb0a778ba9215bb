package com.dralevo.aparte.feature.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.Motion
import com.dralevo.aparte.ui.designsystem.accessibilityList
import com.dralevo.aparte.ui.designsystem.dropTarget

@Composable
fun GeneralChatPane(
  state: GeneralChatUiState,
  chat: GeneralChat,
  onCite: (FoundSource) -> Unit,
  onProviders: () -> Unit,
  modifier: Modifier = Modifier,
  onCopy: ((String) -> Unit)? = null,
  onOpenNote: ((Long) -> Unit)? = {},
) {
  val c = Mac.colors
  // Set by the drop target's hover callback; while true, the pane draws an accent border to show a
  // drop will land here.
  val hovering = remember { mutableStateOf(false) }
  // Any drop on the pane is handed to onChooseAssistant with the dropped value and always reports
  // that it was accepted.
  Column(
    modifier =
      modifier
        .testTag("general-chat-pane")
        .fillMaxSize()
        .background(c.textBackground)
        .dropTarget(
          onHoverChange = { hovering.value = it },
          onDrop = { t, _ ->
            onChooseAssistant(t, chat)
            true
          },
        )
        .then(if (hovering.value) Modifier.border(2.dp, c.accent.copy(alpha = 0.7f)) else Modifier),
  ) {
    val list = rememberLazyListState()
    val reduce = Mac.accessibility.reduceMotion
    // Re-runs whenever the entry count or the busy flag changes, so the list follows new entries
    // and the start and end of a reply. It is skipped while empty because only a placeholder item
    // exists then.
    LaunchedEffect(state.entries.size, state.busy) {
      if (state.entries.isNotEmpty()) {
        Motion.scrollToItem(list, state.entries.size, reduce)
      }
    }
    // The weight lets the list take all height the composer leaves free, which keeps the composer
    // pinned to the bottom.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
      LazyColumn(
        modifier =
          Modifier.widthIn(max = ChatColumn)
            .fillMaxSize()
            .testTag("general-chat-list")
            .accessibilityList(GeneralChatStrings.CONVERSATION),
        state = list,
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // The cleared check comes first, so a cleared conversation shows its placeholder even if
        // entries remain. Only the last entry renders as streaming, and only while busy; it is
        // matched by identity.
        when {
          state.cleared -> item { GeneralChatPlaceholder(GeneralChatStrings.CLEARED) }
          state.entries.isEmpty() -> item { GeneralChatPlaceholder(GeneralChatStrings.EMPTY) }
          else ->
            itemsIndexed(state.entries, key = { index, _ -> index }) { _, entry ->
              when (entry) {
                is GeneralChatEntry.Sourced ->
                  GeneralUserRow(entry.message.question, record = entry.message.record)
                is GeneralChatEntry.Unsourced -> GeneralUserRow(entry.question)
                is GeneralChatEntry.Response ->
                  GeneralAnswer(
                    entry = entry,
                    streaming = state.busy && entry === state.entries.last(),
                    onCite = onCite,
                    onCopy = onCopy,
                    onOpenNote = onOpenNote,
                  )
                is GeneralChatEntry.ProvidersNeeded ->
                  ProvidersNeededCard(entry = entry, onProviders = onProviders)
                is GeneralChatEntry.OnDevicePromo -> OnDevicePromoHint(onClick = onProviders)
                is GeneralChatEntry.Failed -> GeneralFailureRow(entry.failure, entry.question)
              }
            }
        }
      }
    }
    // Without a connection, neither the composer nor the model row is shown, so nothing can be
    // sent.
    if (state.connected) {
      Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // The composer and model row share this modifier so both line up with the list column; the
        // model row adds its own vertical padding on top.
        val width =
          Modifier.widthIn(max = ChatColumn)
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
        ChatComposer(
          input = state.input,
          attached = state.attached,
          canAttach = state.canAttach,
          canSend = state.canSend,
          busy = state.busy,
          placeholder = GeneralChatStrings.PLACEHOLDER,
          chat = chat,
          sendTestTag = ElementId.SEND_GENERAL_CHAT_REQUEST,
          stopTestTag = ElementId.STOP_GENERAL_CHAT_REQUEST,
          modifier = width,
          chips = true,
        )
        ChatModelRow(
          models = state.models,
          model = state.model,
          onChoose = chat::choose,
          modelSlot = ElementId.CHOOSE_GENERAL_CHAT_MODEL,
          modifier = width.padding(top = 8.dp, bottom = 10.dp),
        ) {
          ContextIndicator(state.estimatedTokens, state.contextWindow, state.tokensExact)
          ClearChatControl(hasEntries = state.entries.isNotEmpty(), onClear = chat::clear)
        }
      }
    }
  }
}

/** Maximum width of the conversation list and the composer. */
private val ChatColumn = 0.dp
