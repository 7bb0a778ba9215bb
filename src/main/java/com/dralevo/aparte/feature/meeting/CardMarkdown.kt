package com.dralevo.aparte.feature.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.dralevo.aparte.ui.designsystem.markdown.Alert
import com.dralevo.aparte.ui.designsystem.markdown.AlertKind
import com.dralevo.aparte.ui.designsystem.markdown.Block
import com.dralevo.aparte.ui.designsystem.markdown.Inline
import com.dralevo.aparte.ui.designsystem.markdown.Markdown
import com.dralevo.aparte.ui.designsystem.markdown.MarkdownBlock

/**
 * Markdown for assistant-card text. Routes through the shared
 * [Markdown]/[MarkdownBlock] parser/renderer with a [CardHost] built from this
 * card and its actions.
 */

/**
 * Render an assistant reply as markdown: the shared block parser, with streaming
 * handling when [streaming] is set, rendered block by block through the markdown
 * framework with this card's host.
 */
@Composable
fun MarkdownView(
    card: AssistantCard,
    actions: AssistantActions?,
    streaming: Boolean,
) {
    // Keyed on streaming as well as text, so the reply is parsed again once streaming ends,
    // dropping the streaming handling.
    val blocks = remember(card.text, streaming) { Markdown.parse(card.text, streaming = streaming) }
    val host = remember(card, actions) { CardHost(card, actions) }
    blocks.forEach { block ->
        MarkdownBlock(block, host, 0)
    }
}

@Composable
fun CardMarkdown(
    text: String,
    card: AssistantCard,
    actions: AssistantActions?,
) {
    // Parsed with the default streaming setting. Only a text change triggers a new parse.
    val blocks = remember(text) { Markdown.parse(text) }
    val host = remember(card, actions) { CardHost(card, actions) }
    // Unlike MarkdownView, blocks sit in a Column with 4dp gaps. MarkdownView emits them straight
    // into the caller's layout.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        blocks.forEach { block ->
            MarkdownBlock(block, host, 0)
        }
    }
}

/**
 * Render an assistant attention statement as an alert quote: the parsed body
 * wrapped in a [Block.Quote] carrying an [Alert] of the given kind and title.
 */
@Composable
fun CardAlert(
    kind: AlertKind,
    title: String,
    text: String,
    card: AssistantCard,
    actions: AssistantActions?,
) {
    // Changing card or actions rebuilds only the host, never the parsed quote.
    val block = remember(kind, title, text) {
        Block.Quote(Markdown.parse(text), Alert(kind, Inline(title)))
    }
    val host = remember(card, actions) { CardHost(card, actions) }
    MarkdownBlock(block, host, 0)
}
