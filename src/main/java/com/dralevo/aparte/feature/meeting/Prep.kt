/*
 * Renders the meeting preparation screen. PrepRoom builds on PrepChat: it passes PrepBanner as the
 * header and supplies a reply row. That row has one button per prep reply, each reported through
 * onReply, and once prep.saved is true it adds a saved caption, an optional cancel button and a
 * start button. PrepChat shows the cards newest-first in a reversed LazyColumn under a
 * one-step-larger theme, inside a drop area that forwards files to actions.dropFiles, and ends
 * with the composer. PrepBlock stands apart: it renders prep markdown collapsed to PREP_LINES
 * lines, with a toggle and caller-supplied actions.
 */
package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.assistant.FileDropArea
import com.dralevo.aparte.ui.designsystem.LocalMacTheme
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.PushButton
import com.dralevo.aparte.ui.designsystem.SelectionArea
import com.dralevo.aparte.ui.designsystem.SidebarIcon
import com.dralevo.aparte.ui.designsystem.markdown.PlainMarkdownView
import com.dralevo.aparte.ui.designsystem.rememberTextSelection

/** Long prep text collapses to this many lines until expanded. */
private const val PREP_LINES = 6

/** Replies rendered prominent. */
private val PROMINENT = setOf(PrepReply.SAVE_CONTEXT, PrepReply.PREPARE, PrepReply.SAVE_PREP)

/**
 * The preparation chat: a bottom-anchored, newest-first thread with an optional
 * header, an optional reply row and the composer, inside a file drop target.
 */
@Composable
fun PrepChat(
    cards: List<AssistantCard>,
    composer: ComposerState,
    actions: AssistantActions,
    modifier: Modifier = Modifier,
    top: (@Composable () -> Unit)? = null,
    replies: (@Composable RowScope.() -> Unit)? = null,
) {
    // One selection state spans the whole thread, so the SelectionArea below lets text be selected
    // across cards.
    val selection = rememberTextSelection()
    // The chat reads one type size larger than the rest of the app.
    val base = Mac.theme
    // Keyed on base, so the enlarged copy is rebuilt only when the surrounding theme changes.
    val chat = remember(base) { base.copy(type = base.type.larger(1)) }
    val list = rememberLazyListState()
    // Oldest-first reversed to newest-first for the bottom-anchored chat list.
    val newestFirst = remember(cards) { cards.asReversed() }
    // Keyed on the count only. Going from 3 to 4 cards scrolls back to index 0, the newest card. A
    // change that keeps the size does not move the list. An empty thread is skipped.
    LaunchedEffect(cards.size) {
        if (cards.isNotEmpty()) list.scrollToItem(0)
    }
    // Drops are accepted only while composer.canAttach is true.
    FileDropArea(
        composer.canAttach,
        { actions.dropFiles(it) },
        modifier.fillMaxSize(),
    ) {
        Column(Modifier.fillMaxSize()) {
            top?.invoke()
            // weight(1f) gives the thread whatever height is left after the header, the reply row
            // and the composer, which keep their natural size.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                SelectionArea(selection, Modifier.fillMaxSize()) {
                    // The larger theme is provided only to the list, so the banner, replies and
                    // composer keep the base type size.
                    CompositionLocalProvider(LocalMacTheme provides chat) {
                        // With reverseLayout, Alignment.Bottom keeps a short thread against the
                        // bottom edge rather than the top.
                        LazyColumn(
                            state = list,
                            reverseLayout = true,
                            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Bottom),
                            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                            modifier = Modifier.fillMaxSize().testTag("prep-chat"),
                        ) {
                            // Keying by id keeps each item's state with its card when a new card
                            // shifts the indices.
                            items(newestFirst, key = { it.id }) { card ->
                                AssistantCardView(card, actions, composer.connected)
                            }
                        }
                    }
                }
            }
            // Without replies no Row is emitted, so there is no empty padded strip above the
            // composer.
            if (replies != null) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 10.dp)
                        .testTag("prep-replies"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = replies,
                )
            }
            // The composer is always last, below the thread and any replies.
            Composer(composer, actions, PrepStrings.QUESTION)
        }
    }
}

/**
 * The preparation room: the prep chat with a banner header and a row of replies,
 * plus cancel and start once the preparation is saved.
 */
@Composable
fun PrepRoom(
    cards: List<AssistantCard>,
    composer: ComposerState,
    actions: AssistantActions,
    prep: PrepUiState,
    onReply: (PrepReply) -> Unit,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
    canStart: Boolean = true,
    /** Cancels the meeting; offered only once the preparation is saved. */
    onCancel: (() -> Unit)? = null,
) {
    // Only the header and reply row are added here; the list, drop handling and composer come from
    // PrepChat.
    PrepChat(
        cards = cards,
        composer = composer,
        actions = actions,
        modifier = modifier,
        top = { PrepBanner(connected = composer.connected) },
        replies = {
            prep.replies.forEach { reply ->
                PushButton(
                    text = PrepStrings.label(reply),
                    onClick = { onReply(reply) },
                    prominent = reply in PROMINENT,
                    element = ElementId.PREP_REPLY,
                    modifier = Modifier.testTag(PrepTags.reply(reply)),
                )
            }
            if (prep.saved) {
                // Once the preparation is saved, the meeting can start.
                Label(
                    text = PrepStrings.PREP_SAVED,
                    style = Mac.type.caption,
                    color = Mac.colors.secondaryLabel,
                    modifier = Modifier.weight(1f).testTag("prep-saved"),
                )
                // Cancel appears only when the preparation is saved and a callback is given.
                if (onCancel != null) {
                    PushButton(
                        text = PrepStrings.CANCEL,
                        onClick = onCancel,
                        element = ElementId.CANCEL_MEETING,
                        modifier = Modifier.testTag("prep-cancel").semantics {
                            contentDescription = PrepStrings.CANCEL_DESCRIPTION
                        },
                    )
                }
                // Once saved, start is always shown; canStart only enables or disables it.
                PushButton(
                    text = PrepStrings.START,
                    onClick = onStart,
                    prominent = true,
                    enabled = canStart,
                    element = ElementId.START_TRANSCRIPTION,
                    modifier = Modifier.testTag("prep-start"),
                )
            }
        },
    )
}

/** Mac preparation header: sparkle tile, title, and the status line. */
@Composable
fun PrepBanner(connected: Boolean) {
    // The status line switches on connected between the prep message and the no-provider notice.
    val c = Mac.colors
    Column {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .testTag("prep-banner"),
        ) {
            SidebarIcon(Glyph.SPARKLES, c.purple, size = 28.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The title is held to one line, while the status label may wrap.
                Label(PrepStrings.TITLE, Mac.type.headline, c.label, maxLines = 1)
                Label(
                    if (connected) PrepStrings.MESSAGE else PrepStrings.NO_PROVIDER,
                    Mac.type.caption,
                    c.secondaryLabel,
                )
            }
        }
        // The divider separates the banner from the thread below it.
        HorizontalDivider()
    }
}

/** Shared prep renderer: markdown body, expand disclosure, and extra actions. */
@Composable
fun PrepBlock(
    prep: String,
    onLink: ((String) -> Unit)?,
    onCopy: ((String) -> Unit)?,
    // Actions appended to the disclosure row.
    extra: @Composable RowScope.() -> Unit = {},
) {
    // Keyed on prep, so new text starts collapsed again.
    val expanded = remember(prep) { mutableStateOf(false) }
    // lines() counts a trailing newline as an extra empty line, so "a\n" gives two lines.
    val lines = prep.lines()
    // Eight lines exceed 6, so the text collapses to its first six lines. Exactly six lines never
    // collapse and get no toggle.
    val isLong = lines.size > PREP_LINES
    PlainMarkdownView(
        if (!expanded.value && isLong) lines.take(PREP_LINES).joinToString("\n") else prep,
        onLink,
        onCopy,
    )
    // The row is always emitted, so extra actions still appear for short text.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        if (isLong) {
            PushButton(
                if (expanded.value) NotesStrings.LESS else NotesStrings.MORE,
                onClick = { expanded.value = !expanded.value },
                element = ElementId.EXPAND_PREP,
            )
        }
        // Extra actions sit after the toggle when there is one, otherwise at the start of the row.
        extra()
    }
}
