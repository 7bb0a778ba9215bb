package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.Mac
import com.dralevo.aparte.ui.designsystem.ToolbarButton

@Composable
private fun TableView(block: Block.Table, host: MarkdownHost) {
    val c = Mac.colors
    var geometry by remember { mutableStateOf(TableGeometry()) }
    // Keyed on block so the array always has one slot per row of the current table.
    val rowHeights = remember(block) { IntArray(block.rows.size) }
    val header = c.secondaryLabel.copy(alpha = 0.08f)
    val line = c.secondaryLabel.copy(alpha = 0.2f)

    Column(
        Modifier
            .fillMaxWidth()
            .onSizeChanged { size ->
                geometry = TableGeometry(width = size.width.toFloat(), rows = rowHeights.toList())
            }
            .drawBehind {
                // Drawing reads only this snapshot. Row heights sit in a plain array, so writing
                // them never triggers recomposition or a redraw on its own.
                val g = geometry
                // An empty table draws nothing, which also keeps first() from throwing.
                if (g.rows.isEmpty()) return@drawBehind
                // Header background spans the first row.
                drawRect(header, size = Size(g.width, g.rows.first().toFloat()))
                // y is the running bottom edge. Heights 40 and 32 put rules at y=39 and y=71.
                var y = 0f
                g.rows.forEach { h ->
                    y += h
                    // One-pixel rule along the bottom edge of each row.
                    drawRect(line, topLeft = Offset(0f, y - 1f), size = Size(g.width, 1f))
                }
            },
    ) {
        block.rows.forEachIndexed { index, cells ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { rowHeights[index] = it.height },
            ) {
                // Equal weights make every cell in a row the same width, so a row with fewer cells
                // gets wider cells.
                cells.forEach { cell ->
                    RichText(cell, host, Mac.type.caption, Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun CodeView(block: Block.Code, host: MarkdownHost) {
    val c = Mac.colors
    val highlighted = remember(block) { AnnotatedString(block.text) }

    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A missing language shows an empty label, and its weight pushes the copy button to
            // the end.
            Label(block.language ?: "", Mac.type.caption, c.secondaryLabel, Modifier.weight(1f), 1)
            ToolbarButton(
                Glyph.COPY,
                MarkdownStrings.COPY_CODE,
                remember(host, block) { { host.copy(block.text) } },
                Modifier.testTag("markdown-code-copy"),
                size = 22.dp,
                enabled = host.canCopy,
                elementId = ElementId.COPY_CODE,
            )
        }
        // Code keeps its line breaks and scrolls sideways instead of wrapping.
        Box(Modifier.horizontalScroll(rememberScrollState())) {
            Label(host.text(highlighted), Mac.type.mono, c.label, softWrap = false)
        }
    }
}

@Composable
private fun RichText(
    inline: Inline,
    host: MarkdownHost,
    style: TextStyle,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    // Remembering the handler per host keeps its identity stable, so the text below is rebuilt
    // only when inline or host changes.
    val onLink = remember(host) { { it: String -> host.openLink(it) } }
    val text = remember(inline, onLink) { inline.toAnnotatedString(onLink) }
    // A null textAlign keeps whatever alignment the style already has.
    BasicText(
        host.text(text),
        modifier,
        if (textAlign != null) style.copy(textAlign = textAlign) else style,
    )
}
