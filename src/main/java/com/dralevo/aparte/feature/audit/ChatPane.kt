package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac

/**
 * Chat à travers la transcription. Le bloc de notification est vert quand le modèle tourne sur
 * l'appareil, orange sinon (modèle cloud, le contenu quitte la machine, ou aucun modèle).
 */
@Composable
fun ChatPane(
  chat: AuditChatPresenter,
  browser: AuditBrowser,
  browsed: AuditBrowserState,
  modifier: Modifier = Modifier,
) {
  // Keyed on the presenter, so the refresh runs when the pane enters composition and again only if
  // a different presenter is passed, not on every recomposition.
  LaunchedEffect(chat) { chat.refresh() }
  // The State object is kept alongside the delegated value because chatLazyContent receives the
  // State itself rather than a snapshot.
  val stateDelegate = chat.state.collectAsState()
  val state by stateDelegate
  val c = Mac.colors
  val model = state.model
  val orb = AuditKit.color(Tone.PURPLE)

  Column(modifier.background(c.label.copy(alpha = 0.015f))) {
    DisableSelection {
    PaneHeader(AuditStrings.TAB_CHAT, AuditStrings.TAB_CHAT_CAPTION) {
      // Clearing is offered only when there are turns and no reply is in progress.
      if (state.turns.isNotEmpty() && !state.busy) TextPillButton(AuditStrings.CHAT_CLEAR, chat::clear)
      CircleButton(AuditIcon.REFRESH, AuditStrings.REFRESH_A11Y, chat::refresh)
    }
    }

    // Notification "modèle actuel".
    val notice = model?.let {
      AuditStrings.chatNotice(it.label, it.local, state.share)
    } ?: AuditStrings.CHAT_NO_MODEL
    // Green only for a non-null local model; a null model falls to orange like a cloud one.
    val tone = if (model?.local == true) Tone.GREEN else Tone.ORANGE
    Notice(
      text = notice,
      tone = tone,
      icon = if (model?.local == true) AuditIcon.SECURITY else AuditIcon.SUSPICIOUS,
      modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp).testTag("audit-chat-notice"),
    )

    DisableSelection {
    ChatContextBar(browsed, chat.callWindow, state.busy, onSend = ::send)
    }

    // weight(1f) gives the conversation all height left between the context bar and the input
    // column.
    Box(Modifier.weight(1f).fillMaxWidth()) {
      // While busy with no turns yet, the list is shown instead of the empty placeholder.
      if (state.turns.isEmpty() && !state.busy) {
        Column(
          Modifier.fillMaxSize().padding(24.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Heading(AuditStrings.CHAT_EMPTY, AuditKit.cardTitle, c.secondaryLabel)
          Label(AuditStrings.CHAT_EMPTY_MESSAGE, Mac.type.callout, AuditKit.dim)
        }
      } else {
        LazyColumn(
          Modifier.fillMaxSize().padding(horizontal = 20.dp).testTag("audit-chat"),
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          chatLazyContent(stateDelegate, model, browser, this)
        }
      }
    }

    DisableSelection {
    // The input bar is enabled only once the browser filter has a call selected.
    ChatInputColumn(input = state.input, busy = state.busy,
      placeholder = AuditStrings.CHAT_PLACEHOLDER, error = state.error,
      canSend = state.input.isNotBlank(), inputBarEnabled = browsed.filter.callId != null,
      inputBarHint = AuditStrings.browserInputBar(browsed.filter),
      onInputChange = chat::setInput, onSend = ::send, showComposer = state.turns.isNotEmpty())
    }
  }
}
