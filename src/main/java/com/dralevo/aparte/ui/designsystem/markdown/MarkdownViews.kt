package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Mac

private val CELL_MAX: Dp = 280.dp

/** Parses [text] as markdown and renders its blocks in a column with a [PlainHost]. */
@Composable
fun PlainMarkdownView(text: String, onLink: ((String) -> Unit)?, onCopy: ((String) -> Unit)?, modifier: Modifier = Modifier) {
    // Parsing reruns only when the text changes, not on every recomposition.
    val blocks = remember(text) { Markdown.parse(text, streaming = false) }
    // The host is rebuilt whenever either callback changes, so passing new lambda instances on
    // each recomposition recreates it.
    val host = remember(onLink, onCopy) { PlainHost(onLink, onCopy) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        blocks.forEach { MarkdownBlock(it, host, 0) }
    }
}

@Composable
fun MarkdownBlock(block: Block, host: MarkdownHost, depth: Int = 0) {
    // Only lists and quotes receive the nesting depth; every other block renders the same at any
    // depth.
    when (block) {
        is Block.Heading -> HeadingView(block, host)
        is Block.Paragraph -> ParagraphView(block, host)
        is Block.Bullets -> ListView(block, host, depth)
        is Block.Quote -> QuoteView(block, host, depth)
        Block.Rule -> HorizontalDivider(Modifier.padding(vertical = 4.dp).testTag("markdown-rule"))
        is Block.Table -> TableView(block, host)
        is Block.Code -> CodeView(block, host)
    }
}

@Composable
private fun headingStyle(level: Int): TextStyle = when (level) {
    1 -> Mac.type.title2.copy(fontWeight = FontWeight.Bold)
    2 -> Mac.type.title3.copy(fontWeight = FontWeight.Bold)
    else -> Mac.type.headline
}
