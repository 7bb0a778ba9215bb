package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.collectionItemInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.MacPalette

@Composable
private fun headingViewContent(
    section: Boolean,
    block: Block.Heading,
    host: MarkdownHost,
) {
    // Section headings get more space above them (10dp) than other headings (6dp).
    Column(modifier = Modifier.padding(top = if (section) 10.dp else 6.dp)) {
        CitedLine(
            start = { headingViewFirst(block, host) },
            end = { headingViewSecond(host, block) },
        )
        // Section headings get a rule beneath.
        if (section) HorizontalDivider(Modifier.padding(top = 4.dp).testTag("markdown-heading-rule"))
    }
}

@Composable
private fun headingViewUpdate(
    block: Block.Heading,
    host: MarkdownHost,
) {
    HeadingView(block = block, host = host)
}

@Composable
private fun paragraphLineText(
    line: Inline,
    host: MarkdownHost,
) {
    RichText(line, host, Mac.type.body)
}

@Composable
private fun paragraphLineChips(
    host: MarkdownHost,
    line: Inline,
) {
    host.Chips(line.citations)
}

@Composable
private fun paragraphCitedLine(
    line: Inline,
    host: MarkdownHost,
) {
    CitedLine(
        start = { paragraphLineText(line, host) },
        end = { paragraphLineChips(host, line) },
    )
}

@Composable
private fun paragraphViewUpdate(
    block: Block.Paragraph,
    host: MarkdownHost,
) {
    ParagraphView(block = block, host = host)
}

private fun listViewCollection(
    block: Block.Bullets,
    semantics: SemanticsPropertyReceiver,
) {
    // Reported as one column with a row per item, which matches the row index each item sets for
    // itself.
    semantics.collectionInfo = CollectionInfo(rowCount = block.items.size, columnCount = 1)
}

private fun listItemCollection(
    index: Int,
    semantics: SemanticsPropertyReceiver,
) {
    // Each item spans exactly one row in column 0, keeping item positions consistent with the
    // list's row count.
    semantics.collectionItemInfo = CollectionItemInfo(rowIndex = index, rowSpan = 1, columnIndex = 0, columnSpan = 1)
}

private fun listItemDescription(
    index: Int,
    block: Block.Bullets,
    depth: Int,
    item: ListItem,
    semantics: SemanticsPropertyReceiver,
) {
    // Index and depth are zero-based here but spoken one-based, so the first of three top-level
    // items reads as item 1 of 3 at depth 1.
    semantics.contentDescription =
        MarkdownStrings.listItem(index = index + 1, count = block.items.size, depth = depth + 1, task = item.task)
}

@Composable
private fun listItemLabel(
    block: Block.Bullets,
    index: Int,
    item: ListItem,
    depth: Int,
    c: MacPalette,
) {
    val s = ListMarkers.marker(block, index, item.task, depth)
    val body = Mac.type.body
    // A null task counts like false. Only a task explicitly set to true gets the accent colour.
    val l = if (item.task == true) c.accent else c.secondaryLabel
    // Keyed on every input so the semantics lambda is rebuilt only when the description it
    // produces would change.
    val function: SemanticsPropertyReceiver.() -> Unit =
        remember(index, block, depth, item) {
            { listItemDescription(index, block, depth, item, this) }
        }
    Label(s, body, l, Modifier.semantics(properties = function))
}

@Composable
private fun listViewUpdate(
    block: Block.Bullets,
    host: MarkdownHost,
    depth: Int,
) {
    ListView(block = block, host = host, depth = depth)
}

@Composable
private fun quoteViewUpdate(
    block: Block.Quote,
    host: MarkdownHost,
    depth: Int,
) {
    QuoteView(block = block, host = host, depth = depth)
}
