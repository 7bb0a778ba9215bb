package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.collectionItemInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import com.dralevo.aparte.ui.designsystem.Mac

// 3dp bar down the quote's leading edge.
private fun DrawScope.quoteBar(bar: Color) {
    // Converted at the draw scope's density, so at density 2 the bar is 6px wide.
    val w = 3.dp.toPx()
    drawRect(bar, size = Size(w, size.height))
}

// 3dp accent bar down the alert's leading edge.
private fun DrawScope.alertBar(tone: Color) {
    val w = 3.dp.toPx()
    drawRect(tone, size = Size(w, size.height))
}

@Composable
private fun alertGlyph(alert: Alert, tone: Color) {
    GlyphIcon(AlertLook.glyph(alert.kind), tone)
}

// Alert header: the inline title with its source chips rendered by the host.
@Composable
private fun alertTitle(title: Inline, host: MarkdownHost) {
    CitedLine(
        title = {
            RichText(
                title, host, Mac.type.headline,
                modifier = Modifier.testTag("markdown-alert-title"),
            )
        },
        chips = { host.Chips(title.citations) },
    )
}

private fun SemanticsPropertyReceiver.cellItemInfo(row: Int, col: Int) {
    // Each cell spans exactly one row and one column, so accessibility services can report its
    // zero-based row and column position.
    collectionItemInfo = CollectionItemInfo(row, 1, col, 1)
}

// One table cell; the header row (r == 0) is set in semibold.
@Composable
private fun tableCell(
    cell: Inline,
    host: MarkdownHost,
    r: Int,
    block: Block.Table,
    col: Int,
) {
    // Top alignment keeps the chips level with the first line when the text wraps at CELL_MAX.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // block.aligns needs an entry for every col index, or the lookup throws.
        RichText(
            cell, host,
            if (r == 0) Mac.type.body.copy(fontWeight = FontWeight.SemiBold)
            else Mac.type.body,
            Modifier.widthIn(max = CELL_MAX), align(block.aligns[col]),
        )
        host.Chips(cell.citations)
    }
}

// Widest a table cell's text may grow.
private val CELL_MAX = 260.dp

private fun SemanticsPropertyReceiver.tableCollectionInfo(rows: List<*>, columns: Int) {
    // Row count comes straight from the list size, so it matches however many rows the caller
    // passes in.
    collectionInfo = CollectionInfo(rows.size, columns)
}
