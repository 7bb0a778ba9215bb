/*
 * Renders the audit chat pane in Compose: a settings row, a notice about where the model runs,
 * attachment tags, the list of turns or an empty placeholder, and a composer with suggested
 * prompts. ChatPane collects the presenter's state flow once and passes the State holder down, so
 * each helper reads state.value itself. Each user action in the pane is sent either to
 * AuditChatPresenter (choose, clear, attach, detach, setDraft, send) or to AuditBrowser
 * (closeChat, cite). Nothing here keeps its own copy of the selection, the draft or the turns; the
 * next state the flow emits is what gets drawn.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.AuditChatModel
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.audit.ChatShare
import com.dralevo.aparte.ui.designsystem.Heading
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette
import com.dralevo.aparte.ui.designsystem.MessageField
import com.dralevo.aparte.ui.designsystem.PopupPicker
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.UserBubble
import com.dralevo.aparte.ui.designsystem.tracked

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
  // Keyed on the presenter, so refresh runs when the pane first enters composition and again only
  // if a different presenter instance is passed in; ordinary recompositions do not repeat it.
  LaunchedEffect(chat) { chat.refresh() }
  // The State holder is kept as well as its value, because the helpers below take the holder and
  // read state.value at their own call sites.
  val stateDelegate = chat.state.collectAsState()
  val state by stateDelegate
  val c = Mac.colors
  // A null model means no model is available; the notice, the notice icon and whether suggestions
  // are enabled all branch on it.
  val model = state.model
  val orb = AuditKit.color(Tone.PURPLE)

  Column(modifier.background(c.label.copy(alpha = 0.015f))) {
    // Keeps the settings controls out of text selection, while the turn list below stays outside
    // any DisableSelection block.
    DisableSelection {
    ChatSettingsRow(orb, chat, browser, stateDelegate)
    }

    // Notification "modèle actuel".
    val notice = model?.let {
      // The notice text combines the model label, whether that model is local and the current
      // share mode; with no model, the fixed CHAT_NO_MODEL text is used instead.
      AuditStrings.chatNotice(it.label, it.local, state.share)
    } ?: AuditStrings.CHAT_NO_MODEL
    // Comparing with true folds the null model into the non-local branch, so tone and icon need no
    // separate null case.
    val tone = if (model?.local == true) Tone.GREEN else Tone.ORANGE
    Notice(
      text = notice,
      tone = tone,
      icon = if (model?.local == true) AuditIcon.SECURITY else AuditIcon.SUSPICIOUS,
      modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp).testTag("audit-chat-notice"),
    )

    DisableSelection {
    chatPaneAttachments(browsed, stateDelegate, chat)
    }

    // weight(1f) gives this box whatever height the settings row, notice, attachments and composer
    // leave over, which keeps the composer pinned at the bottom.
    Box(Modifier.weight(1f).fillMaxWidth()) {
      // The placeholder needs both no turns and not busy; once a first question is pending, the
      // list is shown instead, so the streaming answer has somewhere to appear.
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
          // chatPaneTurns is a LazyListScope builder, not a composable, so it is called directly
          // inside the LazyColumn content block.
          chatPaneTurns(stateDelegate, model, browser)
        }
      }
    }

    DisableSelection {
    chatPane(stateDelegate, model, chat, browsed)
    }
  }
}

// Draws a circular tappable icon, tracks its taps, and exposes its
// description to accessibility.
@Composable
private fun IconButton(
    icon: AuditIcon,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fill: Color = Mac.colors.label.copy(alpha = 0.10f),
    tint: Color = Mac.colors.label,
    element: ElementId? = null,
) {
    // The click handler given to clickable is the tracked wrapper, not the raw onClick, so taps
    // are reported under element, which callers may leave null.
    val tapped = tracked(element, onClick)
    // clip comes before background so the fill is drawn as a circle; when disabled, the button is
    // dimmed to 0.4 alpha and clickable is turned off.
    Box(
        modifier = modifier
            .size(30.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(fill)
            .clickable(enabled = enabled, role = Role.Button, onClick = tapped)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        AuditGlyph(icon, tint)
    }
}

// Chat settings row: icon, title, model picker, clear button and close button,
// followed by a divider.
@Composable
private fun ChatSettingsRow(
    purple: Color, chat: AuditChatPresenter, browser: AuditBrowser, state: State<AuditChatState>,
) {
    // on is the current AuditChatState value, read through the delegate.
    val on by state
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        AuditGlyph(AuditIcon.AI, purple, size = 16.dp)
        Heading(AuditStrings.CHAT_SETTINGS, style = AuditKit.paneTitle, maxLines = 1)
        Spacer(Modifier.weight(1f))
        // The selection is not held here: picks go to chat::choose, and the shown value comes
        // back through on.selected.
        PopupPicker(AuditStrings.CHAT_MODEL, on.options, on.selected, chat::choose,
            Modifier.width(240.dp).testTag("audit-chat-model"), element = ElementId.AUDIT_CHAT_MODEL, values = on.values)
        // Clearing is only offered once there is something to clear or a reply is pending.
        if (on.turns.isNotEmpty() || on.busy) {
            PushButton(AuditStrings.CHAT_CLEAR, chat::clear, element = ElementId.AUDIT_CLEAR_CHAT)
        }
        // Closing is routed to the browser, not to the chat presenter.
        IconButton(AuditIcon.CLOSE, AuditStrings.CLOSE_CHAT, browser::closeChat,
            Modifier.testTag("audit-chat-close"), element = ElementId.AUDIT_CLOSE_CHAT)
    }
    HorizontalDivider()
}

// A tinted pill showing a label and, when a removal callback is given, a close button.
@Composable
private fun Tag(text: String, tone: Tone, onRemove: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(AuditKit.fill(tone, 0.16f))
            .padding(start = 8.dp, end = if (onRemove != null) 4.dp else 8.dp, top = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(text, style = Mac.type.callout, color = AuditKit.color(tone), maxLines = 1)
        onRemove?.let { removeAction ->
            val removeAttachment = tracked(ElementId.REMOVE_ATTACHMENT, removeAction)
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(role = Role.Button, onClick = removeAttachment)
                    .semantics { contentDescription = "Remove attachment" },
                contentAlignment = Alignment.Center
            ) {
                AuditGlyph(AuditIcon.CLOSE, AuditKit.color(tone), size = 11.dp)
            }
        }
    }
}

/**
 * A pill for one suggested prompt: in dark theme the text uses a fixed light purple instead of the
 * tone color, while the border keeps the tone at 35% alpha; when disabled it is dimmed to 0.4 and
 * does not respond to clicks.
 */
@Composable
private fun Suggestion(text: String, enabled: Boolean, onClick: () -> Unit) {
    val tone = AuditKit.color(Tone.PURPLE)
    val click = tracked(ElementId.AUDIT_CHAT_SUGGESTION, onClick)
    Label(
        text = text, style = Mac.type.callout,
        color = if (Mac.theme.dark) Color(0xFFE4C8FF) else tone,
        maxLines = 1,
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .border(1.dp, tone.copy(alpha = 0.35f), CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = click)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/**
 * The answer card, shared by finished turns and the streaming answer so both look the same: a
 * header with the AI glyph and chatWho(model), then the caller's content.
 */
@Composable
private fun Answer(model: String, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(AuditKit.card)
            .border(Mac.contrast.hairline, AuditKit.line, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AuditGlyph(AuditIcon.AI, AuditKit.color(Tone.PURPLE), size = 12.dp)
            Label(
                AuditStrings.chatWho(model), style = Mac.type.subheadline,
                color = Mac.colors.secondaryLabel, maxLines = 1,
            )
        }
        content()
    }
}

/** One chat turn: the question in a bubble, then the answer with its lines, sources and egress. */
@Composable
private fun Turn(turn: ChatTurnView, model: AuditChatModel?, browser: AuditBrowser) {
  val c = Mac.colors
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    UserBubble { Body(text = turn.question, color = Mac.contrast.readableOn(c.selectedContentBackground)) }
    // The label and locality come from the model currently in state, not from anything stored in
    // the turn, so switching models changes the name and egress line shown on earlier turns too.
    Answer(model = model?.label.orEmpty()) {
      turnDetails(turn, c, browser, model?.local == true, model?.label.orEmpty())
    }
  }
}

/**
 * A small grey pill used for a turn's metadata, such as its line count and attached entries.
 */
@Composable
private fun Step(text: String) {
  Label(
      text = text,
      style = Mac.type.subheadline,
      color = AuditKit.soft,
      modifier =
          Modifier.clip(CircleShape)
              .background(Mac.colors.label.copy(alpha = 0.07f))
              .padding(horizontal = 8.dp, vertical = 1.dp),
      maxLines = 1,
  )
}

// Builds the attachment row, the chat turns and the message field of the chat pane.
@Composable
private fun chatPaneAttachments(
    browsed: AuditBrowserState,
    state: State<AuditChatState>,
    chat: AuditChatPresenter,
) {
    // The period chip from browsed.days always comes first, followed by one removable purple tag
    // for each attached id.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 10.dp),
    ) {
        Tag(AuditStrings.periodChip(browsed.days), tone = Tone.GRAY)
        for (id in state.value.attached) {
            // Looks the id up among the entries the browser currently holds; if it is not there,
            // the tag falls back to the bare id, so an attached id 42 that is not loaded shows
            // "[42]".
            val entry = browsed.entries.firstOrNull { it.id == id }
            val label = entry?.let { entryTitle(it) } ?: "[$id]"
            Tag(
                "${AuditStrings.ATTACHED_PREFIX}: $label",
                tone = Tone.PURPLE,
                onRemove = remember(chat, id) { { chat.detach(id) } },
            )
        }
    }
}

/**
 * A thin wrapper that renders one finished turn as a list item.
 */
@Composable
private fun chatPaneTurn(
    turn: ChatTurnView,
    model: AuditChatModel?,
    browser: AuditBrowser,
) {
    Turn(turn, model, browser)
}

/**
 * The in-progress answer card, rendered as its own lazy item while text is still streaming.
 */
@Composable
private fun LazyItemScope.chatPaneStreaming(
    model: AuditChatModel?,
    text: String,
) {
    Answer(model = model?.label.orEmpty()) { chatPaneLabel(text) }
}

/**
 * Uses the same reading body style as the finished answer in turnDetails, so streamed text keeps
 * its look when the turn completes.
 */
@Composable
private fun chatPaneLabel(text: String) {
    // An empty stream still shows an ellipsis while the answer is pending.
    Label(text.ifEmpty { "…" }, Mac.type.reading().body)
}

/**
 * Item order is a 12dp top spacer, one item per finished turn, an optional streaming item, then a
 * 20dp bottom spacer; the spacers are list items, so they scroll with the content.
 */
private fun LazyListScope.chatPaneTurns(
    state: State<AuditChatState>,
    model: AuditChatModel?,
    browser: AuditBrowser,
) {
    item { Spacer(Modifier.height(12.dp)) }
    // No key is passed, so turn items are identified by their position in the list.
    items(state.value.turns) { turn -> chatPaneTurn(turn, model, browser) }
    // Any non-null streaming value adds the item, including an empty one, which then shows the
    // ellipsis.
    state.value.streaming?.let { streamed -> item { chatPaneStreaming(model, streamed) } }
    item { Spacer(Modifier.height(20.dp)) }
}

/**
 * The trailing controls inside the message field. The attach button exists only when the share
 * mode is ATTACHED, and the send button is always present.
 */
@Composable
private fun RowScope.chatPaneMessageField(
    browsed: AuditBrowserState,
    chat: AuditChatPresenter,
    state: State<AuditChatState>,
) {
    val selected = browsed.selected
    // Attach is enabled only when the browser has a selected entry that is not already attached;
    // for example, selecting entry 5 while 5 is attached disables it.
    if (state.value.share == ChatShare.ATTACHED) {
        IconButton(
            icon = AuditIcon.ATTACH,
            description = AuditStrings.CHAT_ATTACH,
            enabled = selected != null && selected !in state.value.attached,
            onClick = remember(selected, chat) {
                {
                    // The null check stays inside the lambda because selected has a nullable type,
                    // whatever the enabled flag says.
                    if (selected != null) {
                        chat.attach(selected)
                    }
                }
            },
            element = ElementId.AUDIT_CHAT_ATTACH,
        )
    }
    Spacer(Modifier.width(4.dp))
    // The send button uses a fixed purple fill with a white glyph, and whether it is enabled comes
    // entirely from state.value.canSend.
    IconButton(
        icon = AuditIcon.SEND,
        description = AuditStrings.CHAT_SEND,
        fill = Color(0xFF7B4FC9),
        tint = Color.White,
        enabled = state.value.canSend,
        modifier = Modifier.testTag("audit-chat-send"),
        onClick = remember(chat) { chat::send },
        element = ElementId.AUDIT_CHAT_SEND,
    )
}

/**
 * The composer area: suggested prompts while idle, the message field with its trailing buttons,
 * and a read-only note underneath.
 */
@Composable
private fun chatPane(
    state: State<AuditChatState>,
    model: AuditChatModel?,
    chat: AuditChatPresenter,
    browsed: AuditBrowserState,
) {
    // Suggested prompts show above the composer while the chat is idle,
    // two per row; they are disabled when no model is available.
    if (!state.value.busy) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 8.dp, end = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // chunked(2) lays the suggestions out two per row; five suggestions give rows of 2, 2
            // and 1.
            for (pair in AuditStrings.SUGGESTIONS.chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (line in pair) {
                        // Tapping replaces any typed draft with the suggestion text and then calls
                        // send, in that order.
                        Suggestion(line, enabled = model != null) {
                            chat.setDraft(line)
                            chat.send()
                        }
                    }
                }
            }
        }
    }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The field is fully driven by the presenter: its value is state.value.draft, edits and
        // cancel both go through setDraft (cancel with an empty string), and submit calls send.
        MessageField(
            value = state.value.draft,
            onValueChange = chat::setDraft,
            onSubmit = chat::send,
            onCancel = { chat.setDraft("") },
            modifier = Modifier.fillMaxWidth().typing().testTag("audit-chat-field"),
            trailing = { chatPaneMessageField(browsed, chat, state) },
            placeholder = AuditStrings.CHAT_PLACEHOLDER,
        )
        // This note is shown below the field whether or not the chat is busy.
        Label(
            AuditStrings.CHAT_READ_ONLY,
            Mac.type.subheadline,
            AuditKit.dim,
        )
    }
}

// This part of the chat pane shows the detail rows of one chat turn: the lines and attachments,
// the answer, the cited sources and the egress line.
@Composable
private fun turnDetails(
    turn: ChatTurnView,
    c: MacPalette,
    browser: AuditBrowser,
    local: Boolean,
    model: String,
) {
    // The metadata row appears only if the turn had lines or attachments; with zero lines and
    // attached ids [3, 9], it shows just the attached step reading "[3], [9]".
    if (turn.lines > 0 || turn.attached.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            if (turn.lines > 0) Step(AuditStrings.chatLines(turn.lines))
            if (turn.attached.isNotEmpty()) {
                // joinToString uses its default ", " separator, and each id is formatted by
                // attachedName.
                Step(AuditStrings.CHAT_ATTACHED + ": " + turn.attached.joinToString { attachedName(it) })
            }
        }
    }

    // The answer.
    Label(
        turn.answer,
        Mac.type.reading().body,
        color = if (turn.failed) c.red else c.label,
    )

    // The sources the answer cited, each with a link that opens it.
    if (turn.cited.isNotEmpty()) {
        HorizontalDivider()
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            turn.cited.forEach { cite ->
                Row(
                    modifier = Modifier.fillMaxWidth().testTag("audit-chat-citation"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The id is shown in brackets in blue monospace, and the title takes the
                    // remaining width, so the open link stays at the row's end.
                    Label("[${cite.id}]", AuditKit.mono, color = AuditKit.color(Tone.BLUE), maxLines = 1)
                    Label(cite.title, Mac.type.callout, modifier = Modifier.weight(1f), maxLines = 1)
                    LinkText(AuditStrings.OPEN_LINE, { browser.cite(cite.id) }, element = ElementId.OPEN_CITATION)
                }
            }
        }
    }

    // Failed turns show no egress line; for other turns, the glyph is green when local is true and
    // orange otherwise.
    if (!turn.failed) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AuditGlyph(
                AuditIcon.SECURITY,
                AuditKit.color(if (local) Tone.GREEN else Tone.ORANGE),
                size = 12.dp,
            )
            Label(
                AuditStrings.egress(model, local),
                Mac.type.subheadline,
                color = c.secondaryLabel,
            )
        }
    }
}

/** An attached entry, named by its id as the chat sent it. */
private fun attachedName(id: Long): CharSequence = "[$id]"
