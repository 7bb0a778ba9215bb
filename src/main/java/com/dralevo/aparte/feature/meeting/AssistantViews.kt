/*
 * Renders one assistant turn of a meeting conversation, and the composer where questions are
 * typed. AssistantCardView picks one of three layouts from card.render and card.question: a
 * collapsible insight card, a bare reply card, or a question bubble above a reply card. Reply
 * content depends on the card's status and render kind, and shows a placeholder, a parsed
 * checklist, nothing, or markdown. CiteChips turns citation sequence numbers into clickable chips
 * through card.citations, and CardTextMenu adds a right-click copy menu when LocalConversationCopy
 * is provided. Composer holds the typed question and the unknown-command flag as state and hands
 * both holders to ComposerControls, which clears that flag on every edit and decides which
 * controls appear from ComposerState.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ai.skills.SkillRender
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ReplyCard
import com.dralevo.aparte.ui.designsystem.UserBubble
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.draw.clip
import com.dralevo.aparte.ai.skills.InsightParse
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.StatusKind
import com.dralevo.aparte.ui.designsystem.StatusText
import com.dralevo.aparte.ai.skills.InsightItem
import com.dralevo.aparte.ui.designsystem.markdown.AlertKind
import com.dralevo.aparte.ui.designsystem.markdown.Citations
import androidx.compose.ui.text.AnnotatedString
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.ActionMenu
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Selectable
import com.dralevo.aparte.ui.designsystem.ToolbarButton
import com.dralevo.aparte.ui.designsystem.secondaryClick
import com.dralevo.aparte.ui.designsystem.tracked
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.WhenWritable
import com.dralevo.aparte.ui.designsystem.focusRing
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.dralevo.aparte.ui.assistant.AttachStatus
import com.dralevo.aparte.ui.assistant.PendingFile
import com.dralevo.aparte.ui.designsystem.ChatBubbles
import com.dralevo.aparte.ui.designsystem.isPaste
import com.dralevo.aparte.ui.designsystem.pasted
import androidx.compose.foundation.layout.Spacer
import com.dralevo.aparte.ui.assistant.SentFiles
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.MacPalette
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.heading
import com.dralevo.aparte.ui.designsystem.markdown.CitedLine
import com.dralevo.aparte.ui.assistant.AttachStrings
import com.dralevo.aparte.ui.designsystem.SendButton
import com.dralevo.aparte.ui.designsystem.ToolbarButtonDefaults
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import com.dralevo.aparte.ui.assistant.AttachmentChips
import com.dralevo.aparte.ui.designsystem.GroupedPicker
import com.dralevo.aparte.ui.designsystem.MessageField
import com.dralevo.aparte.ui.designsystem.PushButton

/**
 * ComposerControls subtracts this from the conversation margin, and its rows pad 20.dp back in, so
 * the composer's content starts at the column margin.
 */
private val ComposerInset = 20.dp

/**
 * One assistant turn. INSIGHT cards render as insight cards, and cards without a question render as the bare
 * reply card. Otherwise the question bubble and the answer sit right-aligned beside the avatar, and the reply
 * card below aligns under the text column.
 */
@Composable
fun AssistantCardView(card: AssistantCard, actions: AssistantActions?, connected: Boolean = true) {
    // INSIGHT is checked before the question, so an insight card never shows the question bubble.
    // When expanded, its question appears inside the card as a quote.
    if (card.render == SkillRender.INSIGHT) {
        InsightCardView(card, actions, connected)
        return
    }
    val question = card.question
    // With no question there is no bubble or avatar row. replyCardBody then lists the sent files
    // itself.
    if (question == null) {
        ReplyCardView(card, actions, connected)
        return
    }
    // This description becomes the accessibility content description of the question bubble.
    val written = WrittenTime.describe(card.anchorMs)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // ── User bubble ──
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AvatarGap, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // The weight takes whatever width the avatar leaves, and End alignment keeps the
            // bubble and its files against the avatar.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The test tag and the content description go on the bubble only, not on the files
                // below it.
                QuestionBubble(card, question, Modifier.testTag("assistant-asked").semantics { assistantCardViewDescription(written) })
                // Only the bubble stays selectable; the files sent with it are excluded, like the
                // avatar.
                DisableSelection { SentFiles(card.files) }
            }
            // Avatar, excluded from selection.
            DisableSelection { BUBBLE() }
        }
        // ── Skill card, aligned under the answer's text column ──
        Box(Modifier.padding(end = AvatarSize + AvatarGap), contentAlignment = Alignment.TopStart) {
            // The end padding equals the avatar's size plus its gap, so the reply card stops where
            // the avatar column begins and sits under the bubble column.
            ReplyCardView(card, actions, connected)
        }
    }
}

@Composable
private fun ReplyCardView(card: AssistantCard, actions: AssistantActions?, connected: Boolean) {
    // The palette is read once here and passed down, rather than each helper reading Mac.colors.
    val c = Mac.colors
    ReplyCard(Modifier.testTag("assistant-card")) {
        replyCardContent(card, actions, c, connected)
    }
}

@Composable
private fun InsightCardView(
    card: AssistantCard,
    actions: AssistantActions?,
    connected: Boolean,
) {
    // The palette is read once and shared by the header, the captions and the notes below.
    val c = Mac.colors
    // Per-card collapsed state — survives recomposition, independent per insight card.
    val collapsed = rememberSaveable(card.id) { mutableStateOf(false) }
    // While streaming, the header hides copy and regenerate, and a null parse shows the generating
    // note.
    val streaming = card.status == AssistantStatus.STREAMING
    // Parse insights from JSON — used for both collapsed title and expanded content.
    val items = remember(card.json) { InsightParse.parse(card.json) }
    // IntrinsicSize.Min gives the row a definite height, so the accent bar's fillMaxHeight can
    // span the whole text column.
    Row(
        modifier = Modifier
            .testTag("assistant-insight")
            .widthIn(max = 640.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The accent bar is the card's only frame, and it matches the row's height.
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(c.accent.copy(alpha = 0.6f)),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Content shown in both states, excluded from text selection.
            DisableSelection {
                // The header stays visible in both states, so the chevron can always expand the
                // card again.
                insightCardHeader(collapsed, card, c, streaming, actions, connected)
            }
            if (collapsed.insightCollapsed()) {
                // Collapsed: headline from the first insight item's title, or
                // fall back to the question text.
                val summary = items?.firstOrNull()?.title?.takeIf { it.isNotEmpty() } ?: card.question
                if (summary != null) {
                    DisableSelection { InsightCaption(summary, c) }
                }
            } else {
                // Expanded: question on top (inside the card's text menu), then the
                // insight items below.
                val question = card.question
                if (question != null) {
                    // The quote sits in the card's copy menu, so right-clicking it can copy the
                    // selection or the whole answer.
                    CardTextMenu(card) { InsightQuote(card, question, c) }
                }
                // The order matters. Unparsed JSON while streaming shows the generating note, and
                // an empty parsed list shows the nothing-to-add note. Unparsed JSON after
                // streaming draws no items, only the error below if there is one.
                if (streaming && items == null) {
                    DisableSelection { GeneratingNote(c) }
                } else if (items != null && items.isEmpty()) {
                    DisableSelection { NothingToAddNote(c) }
                } else if (items != null) {
                    // Dividers go only before items after the first, so three items get two
                    // dividers.
                    items.forEachIndexed { idx, item ->
                        if (idx > 0) {
                            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                        }
                        InsightItemView(
                            item = item,
                            card = card,
                            actions = actions,
                        )
                    }
                }
                // The error text shows only for FAILED or REFUSED cards that carry a non-null
                // error, and only while expanded.
                if (card.status == AssistantStatus.FAILED || card.status == AssistantStatus.REFUSED) {
                    card.error?.let { err ->
                        StatusText(StatusKind.ERROR, err, modifier = Modifier.testTag("assistant-error"))
                    }
                }
            }
        }
    }
}

@Composable
private fun InsightItemView(item: InsightItem, card: AssistantCard, actions: AssistantActions?) {
    val c = Mac.colors
    Column(Modifier.testTag("assistant-insight-item"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty title is skipped entirely, with no heading and no menu.
        if (item.title.isNotEmpty()) CardTextMenu(card) {
            InsightItemTitle(card, item, c)
        }
        item.meeting?.let { text ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                DisableSelection { FromMeetingTag(c) }
                // The meeting text goes through CardMarkdown, which receives the card and actions
                // along with the text.
                CardMarkdown(text, card, actions)
                // Citations not already inline in the text.
                val extra = item.evidence.distinct().filter { it !in Citations.seqs(text) }
                // With no extra citations, the chip row is left out altogether.
                if (extra.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        CiteChips(extra, card, actions)
                    }
                }
            }
        }
        // The model-knowledge part is framed as a NOTE alert under FROM_MODEL, kept apart from the
        // meeting-sourced text above.
        item.knowledge?.let { text ->
            CardAlert(AlertKind.NOTE, AssistantStrings.FROM_MODEL, text, card, actions)
        }
    }
}

@Composable
private fun CardButton(
    glyph: Glyph,
    description: String,
    element: ElementId,
    onClick: () -> Unit,
) = ToolbarButton(
    glyph = glyph,
    label = description,
    onClick = onClick,
    size = 24.dp,
    modifier = Modifier.testTag("assistant-action"),
    element = element,
)

/**
 * Tags text with this card's selection key through Selectable.text. Both overloads use the same
 * key, so plain and rich labels of one card share it.
 */
fun AssistantCard.selectable(text: String): AnnotatedString =
    Selectable.text(SelectionText.cardKey(this), text)

/** Rich-text form of [selectable]. */
fun AssistantCard.selectable(text: AnnotatedString): AnnotatedString =
    Selectable.text(SelectionText.cardKey(this), text)

/** Wraps [content] in a right-click copy menu for the card's text. Without a
 *  [LocalConversationCopy] the content is shown with no menu. */
@Composable
fun CardTextMenu(card: AssistantCard, content: @Composable () -> Unit) {
    // Without a copy provider, the content renders with no menu and no secondary-click handler.
    val copy = LocalConversationCopy.current
    if (copy == null) {
        content()
        return
    }
    // Open state and the captured selection are remembered per call site. Each chip, quote or
    // title gets its own menu.
    val open = remember { mutableStateOf(false) }
    /** The text selected when the menu was opened. */
    val chosen = remember { mutableStateOf<String?>(null) }
    // The whole text exists only for DONE cards. A streaming or failed card opens the menu only
    // when a selection exists.
    val whole = card.takeIf { it.status == AssistantStatus.DONE }?.let(CardText::plain)
    Box(
        Modifier.secondaryClick(
            tracked(ElementId.OPEN_CONTEXT_MENU) {
                // The selection is captured at click time, before the menu opens and can change
                // the focus.
                onCopyClicked(copy, whole, chosen, open)
            },
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // The menu is drawn inside the Box after the content, so it anchors to the clicked area.
        ActionMenu(
            open = open.value,
            items = copyMenu(
                copy,
                chosen.value,
                AssistantStrings.COPY_ANSWER,
                whole,
                true,
            ),
            onDismiss = { open.value = false },
        )
    }
}

@Composable
private fun ChecklistView(
    steps: NextSteps,
    card: AssistantCard,
    actions: AssistantActions?,
) {
    val c = Mac.colors

    // The decisions section, header included, appears only when there is at least one decision.
    // The next-steps title below is always drawn.
    if (steps.decisions.isNotEmpty()) {
        DecisionsHeader(card, c)
        steps.decisions.forEach { decision -> ChecklistEntry(c, card, decision, actions) }
    }

    ChecklistTitle(card, c)
    // An empty step list still shows its title, followed by the NO_ITEMS line.
    if (steps.items.isEmpty()) ChecklistEmpty(c)
    steps.items.forEach { step -> ChecklistStep(c, card, step, actions) }
}

@Composable
fun CiteChips(seqs: List<Int>, card: AssistantCard, actions: AssistantActions?) {
    val c = Mac.colors
    // clock turns a citation's start time in milliseconds into the display time used in its chip.
    val clock = LocalSpeechTime.current
    DisableSelection {
        // Duplicates are dropped and unknown seqs skipped, keeping the first-seen order. For
        // example, [2, 9, 2] with only 2 known gives one chip.
        val resolved = seqs.distinct().mapNotNull { seq -> card.citations[seq] }
        // With nothing resolved, no row is drawn, so the 6.dp top padding never adds empty space.
        if (resolved.isEmpty()) return@DisableSelection
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .wrapContentHeight(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            resolved.forEach { cite ->
                CardTextMenu(card) {
                    CiteChip(cite, clock(cite.startMs), actions, c.accent)
                }
            }
        }
    }
}

@Composable
private fun CiteChip(
    citation: Citation,
    time: String,
    actions: AssistantActions?,
    color: Color,
) {
    // The same time string feeds both the visible label and the accessibility description.
    val s = AssistantStrings.cite(time)
    Label(
        text = s,
        style = Mac.type.callout,
        color = color,
        modifier = Modifier
            .focusRing(shape = RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp))
            .clickable(
                role = Role.Button,
                enabled = actions != null,
                onClick = tracked(ElementId.OPEN_CITATION) { actions?.cite(citation) },
            )
            .semantics {
                // The chip announces citeDescription(time) rather than its short visible text,
                // with the Button role.
                citeDescription(time)
                this.role = Role.Button
            }
            .padding(horizontal = 3.dp),
        maxLines = 1,
    )
}

/** El campo de consulta por texto. */
@Composable
fun Composer(state: ComposerState, actions: AssistantActions?, placeholder: String? = AssistantStrings.QUESTION) {
    // The padded area is handed to WhenWritable with WriteAction.AI, and the writable composer is
    // its content. A null placeholder falls back to QUESTION.
    WhenWritable(WriteAction.AI, Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 12.dp)) {
        WritableComposer(state, actions, placeholder ?: AssistantStrings.QUESTION)
    }
}

private inline fun SemanticsPropertyReceiver.assistantCardViewDescription(text: String) {
    // Sets the content description for the question bubble.
    this.contentDescription = text
}

@Composable
private fun AssistantCard.assistantCardViewQuestionLabel(question: String) {
    Label(
        text = selectable(question),
        style = Mac.type.body,
        color = ChatBubbles.label,
    )
}

@Composable
private fun WritableComposer(
    state: ComposerState,
    actions: AssistantActions?,
    placeholder: String = AssistantStrings.QUESTION,
) {
    // The draft question survives saved-state restoration, while the unknown-command flag is plain
    // remembered state.
    val questionState = rememberSaveable { mutableStateOf("") }
    var question by questionState
    val unknownState = remember { mutableStateOf(false) }
    var unknown by unknownState
    // Any file still being read blocks sending, whatever the question holds.
    val reading = state.files.any { it.status == AttachStatus.READING }
    // For example, a blank question with one useful file is ready. The same with another file
    // still READING is not ready.
    val ready = !reading && (question.isNotBlank() || state.files.any(PendingFile::useful))
    // submit clears the field and the error only when actions accepts the question. A null actions
    // counts as a rejection.
    val submit = {
        if (ready) {
            if (actions?.submit(question) == true) {
                question = ""
                unknown = false
            } else {
                // For example, a rejected " /foo" sets the flag, but a rejected "hello" clears it.
                // Only slash-led text is reported as an unknown command.
                unknown = question.trim().startsWith("/")
            }
        }
    }
    // The paste is consumed only when the clipboard holds files and dropFiles accepts them.
    // Otherwise false lets the field paste text as usual.
    val paste = if (state.canAttach) Modifier.onPreviewKeyEvent { event ->
        if (!event.isPaste()) return@onPreviewKeyEvent false
        val clip = pasted()
        if (clip.files.isNotEmpty() && actions?.dropFiles(clip.files) == true) true else false
    } else Modifier
    // While next steps are suggested and the field is empty, a Tab key-down fills in the request
    // and is consumed. Any typed text leaves Tab alone.
    val accept = if (state.suggestNextSteps) Modifier.onPreviewKeyEvent { event ->
        if (question.isNotEmpty()) {
            false
        } else if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) {
            question = AssistantStrings.NEXT_STEPS_REQUEST
            true
        } else {
            false
        }
    } else Modifier

    // BoxWithConstraints supplies the maxWidth that ComposerControls needs to compute the
    // conversation margin.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        ComposerControls(state, actions, questionState, submit, paste, accept, placeholder, Mac.colors, unknownState, ready)
    }
}

/** A question card: the question text behind its menu. */
@Composable
private fun QuestionBubble(card: AssistantCard, question: String, modifier: Modifier) {
    UserBubble(modifier) {
        CardTextMenu(card) {
            card.assistantCardViewQuestionLabel(question)
        }
    }
}

/** A reply's spark header with its actions, and the files sent with it. */
@Composable
private fun replyCardBody(
    card: AssistantCard,
    c: MacPalette,
    streaming: Boolean,
    actions: AssistantActions?,
    connected: Boolean,
) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed spark glyph comes before the title and badge label. The label takes the
                // remaining width on one line.
                GlyphIcon(Glyph.SPARKLES, c.purple, size = 12.dp)
                Spacer(Modifier.width(4.dp))
                Label(
                    AssistantStrings.badge(card.title, card.badge),
                    Mac.type.callout,
                    c.secondaryLabel,
                    Modifier.weight(1f),
                    1,
                )
                // Actions appear only once streaming has ended and actions exist. Delete shows for
                // any such card, FAILED and REFUSED included.
                if (!streaming && actions != null) {
                    // Only a finished reply can be copied.
                    if (card.status == AssistantStatus.DONE) {
                        CardButton(Glyph.COPY, AssistantStrings.COPY, ElementId.COPY_CARD) {
                            actions.copy(card.id)
                        }
                    }
                    // Regenerating needs a connection.
                    if (connected && card.regenerable) {
                        CardButton(Glyph.REFRESH, AssistantStrings.REGENERATE, ElementId.REGENERATE_CARD) {
                            actions.regenerate(card.id)
                        }
                    }
                    CardButton(Glyph.TRASH, AssistantStrings.DELETE, ElementId.DELETE_CARD) {
                        actions.delete(card.id)
                    }
                }
            }
            // Without a question card above, the reply shows the sent files itself.
            if (card.question == null) {
                SentFiles(card.files, alignment = Alignment.Start)
            }
}

/** Shown while a reply has nothing readable yet. */
@Composable
private fun replyCardPlaceholder(c: MacPalette) {
    // Uses body type, unlike the insight card's callout-sized GeneratingNote.
    Label(AssistantStrings.GENERATING, Mac.type.body, c.secondaryLabel)
}

// ── Reply card ────────────────────────────────────────────────────────────────

/** Body of a reply card: the answer content, then any failure message. */
@Composable
private fun ColumnScope.replyCardContent(card: AssistantCard, actions: AssistantActions?, c: MacPalette, connected: Boolean) {
    // Streaming here means STREAMING status only, not a blank text.
    val streaming = card.status == AssistantStatus.STREAMING
    // The header and the sent files are kept out of text selection, so only the answer text can be
    // selected.
    DisableSelection { replyCardBody(card, c, streaming, actions, connected) }
    // NextSteps.parse reruns only when the JSON changes. A null result means there is no checklist
    // to draw.
    val steps = remember(card.json) { NextSteps.parse(card.json) }
    when {
        // Nothing readable has streamed yet (or a checklist's JSON is still
        // arriving): show the placeholder so the card never renders blank.
        streaming && (card.text.isBlank() || (card.render == SkillRender.CHECKLIST && card.text.trimStart().startsWith("{"))) ->
            DisableSelection { replyCardPlaceholder(c) }
        // The order matters here. A streaming checklist whose text still starts with "{" shows the
        // placeholder even when it parses. A streaming one that does not parse falls through to
        // markdown.
        card.render == SkillRender.CHECKLIST && steps != null -> ChecklistView(steps, card, actions)
        // A finished checklist card with no parseable tasks has no checklist to
        // show; render nothing instead of its raw body.
        card.render == SkillRender.CHECKLIST && !streaming -> {}
        else -> MarkdownView(card = card, actions = actions, streaming = streaming)
    }
    // The failure message follows whatever content was drawn, so a partial answer stays visible
    // above the error.
    if (card.status == AssistantStatus.FAILED || card.status == AssistantStatus.REFUSED) {
        card.error?.let { StatusText(StatusKind.ERROR, it, modifier = Modifier.testTag("assistant-error")) }
    }
}

// ── Insight card ──────────────────────────────────────────────────────────────

@Composable
private fun insightCardHeader(
    collapsed: MutableState<Boolean>, card: AssistantCard, c: MacPalette,
    streaming: Boolean, actions: AssistantActions?, connected: Boolean,
) {
    // Chevron, title and the card's action buttons share one vertically centered row.
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        ToolbarButton(
            glyph = Glyph.CHEVRON_DOWN,
            label = if (collapsed.insightCollapsed()) AssistantStrings.EXPAND else AssistantStrings.COLLAPSE,
            onClick = remember(collapsed) { { collapsed.setInsightCollapsed(!collapsed.insightCollapsed()) } },
            modifier = Modifier
                .testTag("assistant-insight-toggle")
                .rotate(if (collapsed.insightCollapsed()) -90f else 0f),
            size = 20.dp,
            element = ElementId.TOGGLE_INSIGHT,
        )
        // The label joins INSIGHT and the card's badge with a middle dot, on one line.
        Label(
            AssistantStrings.INSIGHT + " · " + card.badge, Mac.type.caption, c.secondaryLabel,
            Modifier.weight(1f), maxLines = 1,
        )
        // Copy shows only for DONE cards, and regenerate only for non-DONE ones that are connected
        // and regenerable. Neither shows while streaming.
        if (!streaming) {
            if (actions != null && card.status == AssistantStatus.DONE)
                CardButton(Glyph.COPY, AssistantStrings.COPY, ElementId.COPY_CARD, remember(actions, card) { { actions.copy(card.id) } })
            if (actions != null && connected && card.regenerable && card.status != AssistantStatus.DONE)
                CardButton(Glyph.REFRESH, AssistantStrings.REGENERATE, ElementId.REGENERATE_CARD, remember(actions, card) { { actions.regenerate(card.id) } })
        }
        // Dismiss needs only actions, so an insight can be removed even while it streams.
        if (actions != null)
            CardButton(Glyph.CLOSE, AssistantStrings.DISMISS, ElementId.DISMISS_INSIGHT, remember(actions, card) { { actions.delete(card.id) } })
    }
}

// Accessors for the insight card's collapsed state.
private fun MutableState<Boolean>.insightCollapsed() = value
/**
 * Writing through this setter triggers recomposition of readers of insightCollapsed.
 */
private fun MutableState<Boolean>.setInsightCollapsed(value: Boolean) { this.value = value }

/** Single-line secondary callout on an insight card. */
@Composable
private fun InsightCaption(text: String, c: MacPalette) {
    Label(text, Mac.type.callout, c.secondaryLabel, maxLines = 1)
}

/** Quoted secondary callout on an insight card, selectable for copy. */
@Composable
private fun InsightQuote(card: AssistantCard, text: String, c: MacPalette) {
    // The curly quotes become part of the label text that is passed to selectable.
    Label(card.selectable("“${text}”"), Mac.type.callout, c.secondaryLabel)
}

@Composable
private fun GeneratingNote(c: MacPalette) {
    Label(AssistantStrings.GENERATING, Mac.type.callout, c.secondaryLabel)
}

@Composable
private fun NothingToAddNote(c: MacPalette) {
    Label(AssistantStrings.NOTHING_TO_ADD, Mac.type.callout, c.secondaryLabel)
}

/** Insight item title, exposed to accessibility as a heading. */
@Composable
private fun InsightItemTitle(card: AssistantCard, item: InsightItem, c: MacPalette) {
    Label(card.selectable(item.title), Mac.type.headline, c.label,
        Modifier.semantics { heading() })
}

@Composable
private fun FromMeetingTag(c: MacPalette) {
    Label(AssistantStrings.FROM_MEETING, Mac.type.caption, c.secondaryLabel)
}

private fun onCopyClicked(
    copier: ConversationCopy, whole: String?,
    selected: MutableState<String?>, menuOpen: MutableState<Boolean>,
) {
    // Capture the selection at click time; the menu opens only when there is
    // a selection or non-blank whole text to copy.
    selected.value = copier.selected()
    // For example, no selection with whole text "" keeps the menu closed. No selection with whole
    // text "Answer" opens it.
    menuOpen.value = selected.value != null || !whole.isNullOrBlank()
}

/** Checklist header, exposed to accessibility as a heading. */
@Composable
private fun DecisionsHeader(card: AssistantCard, c: MacPalette) {
    // The header text is tagged with the card's key, so it is selectable with the answer.
    Label(card.selectable(AssistantStrings.DECISIONS), Mac.type.headline, c.label,
        Modifier.padding(top = 4.dp).semantics { heading() })
}

/** Bullet kept out of the text selection. */
@Composable
private fun DecisionBullet(c: MacPalette) {
    DisableSelection {
        // Disabling selection keeps the bullet character out of copied text.
        Label("•", Mac.type.body, c.secondaryLabel)
    }
}

@Composable
private fun DecisionText(card: AssistantCard, decision: Decision, c: MacPalette) {
    Label(card.selectable(decision.text), Mac.type.body, c.label)
}

@Composable
private fun DecisionCitations(decision: Decision, card: AssistantCard, actions: AssistantActions?) {
    // Decisions reuse CiteChips, so unknown seqs are dropped and duplicates merged as for steps.
    CiteChips(decision.evidence, card, actions)
}

// Checklist and citation-chip pieces drawn by ChecklistView and CiteChips.

@Composable
private fun ChecklistEntry(c: MacPalette, card: AssistantCard, decision: Decision, actions: AssistantActions?) {
    // CitedLine lays out the bullet marker, the decision text and its citation chips.
    CitedLine(
        marker = { DecisionBullet(c) },
        text = { DecisionText(card, decision, c) },
        citations = { DecisionCitations(decision, card, actions) },
    )
}

@Composable
private fun ChecklistTitle(card: AssistantCard, c: MacPalette) {
    // The title is selectable with the rest of the card and announced as a heading.
    Label(
        card.selectable(AssistantStrings.NEXT_STEPS), Mac.type.headline, c.label,
        Modifier.padding(top = 4.dp).semantics { heading() },
    )
}

@Composable
private fun ChecklistEmpty(c: MacPalette) {
    Label(AssistantStrings.NO_ITEMS, Mac.type.body, c.secondaryLabel)
}

@Composable
private fun ChecklistStep(c: MacPalette, card: AssistantCard, step: NextStep, actions: AssistantActions?) {
    // Same layout as a decision, with the step's own test tag and its formatted text from
    // AssistantStrings.step.
    CitedLine(
        Modifier.testTag("assistant-step"),
        marker = { DisableSelection { Label("\u2610", Mac.type.body, c.secondaryLabel) } },
        text = {
            Label(card.selectable(AssistantStrings.step(step)), Mac.type.body, c.label)
        },
        citations = {
            // A step with no resolvable citation shows a placeholder instead of chips.
            if (step.evidence.none { it in card.citations })
                DisableSelection {
                    Label(AssistantStrings.NO_EVIDENCE, Mac.type.caption, c.tertiaryLabel, maxLines = 1)
                }
            else CiteChips(step.evidence, card, actions)
        },
    )
}

/** The chips for [seqs], without repeats and in request order, skipping any seq with no citation. */
@Composable
private fun CiteChipsContent(
    seqs: List<Int>,
    card: AssistantCard,
    clock: (Long) -> String,
    actions: AssistantActions?,
    c: MacPalette,
) {
    // Resolves chips like CiteChips but draws no row, padding or per-chip menu. The caller
    // supplies clock and the palette.
    seqs.distinct().mapNotNull { card.citations[it] }.forEach { cite ->
        CiteChip(cite, clock(cite.startMs), actions, c.accent)
    }
}

private fun SemanticsPropertyReceiver.citeDescription(time: String) {
    // The description text comes from AssistantStrings.citeDescription for the given time.
    contentDescription = AssistantStrings.citeDescription(time)
}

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
    // The margin depends on the available width from BoxWithConstraints. The inset is subtracted
    // because the children add their own 20.dp.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = ConversationColumn.margin(maxWidth) - ComposerInset)
            .testTag("assistant-composer"),
    ) {
        // Attachments, the field and the status line need both a connection and canAsk. The skill
        // row below is shown regardless.
        if (state.connected && state.canAsk) {
            AttachmentChips(
                files = state.files,
                onRemove = { actions?.removeFile(it) },
                onSendImage = { actions?.toggleImage(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp),
            )
            // Any edit clears unknownState, so the unknown-command error disappears as soon as the
            // user types.
            MessageField(
                value = questionState.value,
                onValueChange = {
                    questionState.value = it
                    unknownState.value = false
                },
                onSubmit = submit,
                onCancel = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp),
                inputModifier = Modifier
                    .testTag("assistant-question")
                    .then(paste)
                    .then(accept),
                placeholder = if (state.suggestNextSteps) AssistantStrings.NEXT_STEPS_SUGGESTION else placeholder,
                leading = { ComposerAttachButton(state, actions) },
                trailing = { ComposerActions(state, actions, questionState, c, submit, ready, unknownState) },
            )
            // The unknown-command error takes precedence over the routing line. With neither,
            // nothing is drawn.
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
            Row(
                Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState())
                    .testTag("assistant-skills"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a connection, a skill button opens settings instead of running the
                // skill.
                state.skills.forEach { skill ->
                    PushButton(
                        text = skill.name,
                        onClick = { if (state.connected) actions?.run(skill.id) else actions?.openSettings() },
                        element = ElementId.RUN_SKILL,
                    )
                }
            }
            if (state.connected) {
                // The picker needs more than one model and a selected index of at least 0.
                // Otherwise only the current model's name, if any, is shown.
                if (state.models.size > 1 && state.selectedModel >= 0) {
                    GroupedPicker(
                        label = AssistantStrings.MODEL,
                        options = state.models,
                        selected = state.selectedModel,
                        onSelect = { actions?.selectModel(it) },
                        element = ElementId.CHOOSE_MEETING_MODEL,
                        // Option values are only used when they line up with the models.
                        values = state.modelValues.takeIf {
                            it.size == state.models.size
                        },
                    )
                } else {
                    state.model?.let { model ->
                        Label(AssistantStrings.model(model), Mac.type.caption, c.secondaryLabel, maxLines = 1)
                    }
                }
            } else {
                // fill = false lets the notice shrink to its text, leaving room for the Connect
                // button. It wraps to at most two lines.
                Label(
                    AssistantStrings.NO_PROVIDER,
                    Mac.type.caption,
                    c.secondaryLabel,
                    Modifier.weight(1f, fill = false),
                    maxLines = 2,
                )
                PushButton(
                    text = AssistantStrings.CONNECT,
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
    // The same canAttach flag also enables the paste handler in WritableComposer.
    if (state.canAttach) {
        ToolbarButton(
            glyph     = Glyph.PAPERCLIP,
            label     = AttachStrings.ATTACH,
            onClick   = { actions?.attach() },
            modifier  = Modifier.testTag("attach-button"),
            tooltip   = AttachStrings.ATTACH_HELP,
            iconSize  = ToolbarButtonDefaults.LargeIcon,
            element   = ElementId.ATTACH_TO_REQUEST,
        )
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
    // The insight button is not gated on ready, so it works with an empty field or while files are
    // still being read.
    if (state.insights) {
        ToolbarButton(
            glyph     = Glyph.SPARKLES,
            label     = AssistantStrings.INSIGHT,
            onClick   = {
                // A blank question asks for a general insight; the field clears once it is accepted
                if (actions?.insight(questionState.value.takeIf { it.isNotBlank() }) == true) {
                    questionState.value = ""
                    unknownState.value = false
                }
            },
            modifier  = Modifier.testTag("assistant-insight-button"),
            tint      = c.label,
            tooltip   = AssistantStrings.INSIGHT_HELP,
            iconSize  = ToolbarButtonDefaults.LargeIcon,
            element   = ElementId.ASK_INSIGHT,
        )
    }
    // The Enter path runs the same submit lambda, which rechecks ready, so the button and the
    // keyboard follow one rule.
    SendButton(
        label     = AssistantStrings.SEND,
        onClick   = submit,
        modifier  = Modifier.testTag("assistant-send"),
        enabled   = ready,
        tooltip   = AssistantStrings.SEND_HELP,
        element   = ElementId.SEND_REQUEST,
    )
}

/**
 * O selo de quem fez a pergunta ao assistente.
 */
internal val BUBBLE: @Composable () -> Unit = {
    SpeakerAvatar(MeetingStrings.YOU_BADGE, Mac.colors.accent, Modifier.testTag("assistant-asked-badge"))
}
