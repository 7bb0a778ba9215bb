/*
 * Renders parsed markdown as Compose UI. PlainMarkdownView parses the text and passes each block
 * to MarkdownBlock, which picks a view by block type: heading, paragraph, list, quote, alert,
 * table, code or rule. Nested views call MarkdownBlock again for their children, with a depth that
 * lists and plain quotes raise by one and alerts keep as is. Every text run goes through RichText,
 * which builds an annotated string with rich and hands it to the MarkdownHost, along with menus,
 * citation chips, link opening and copying. Tables lay out their own grid and share the measured
 * sizes with the draw pass through a remembered state holder.
 */
package com.dralevo.aparte.ui.designsystem.markdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dralevo.aparte.ui.designsystem.HorizontalDivider
import com.dralevo.aparte.ui.designsystem.Mac
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.collectionItemInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.MacPalette
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.ui.Alignment
import com.dralevo.aparte.ui.designsystem.accessibilityList
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.dralevo.aparte.ui.designsystem.accessibilityGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import com.dralevo.aparte.ui.designsystem.LinkLabel
import com.dralevo.aparte.ui.designsystem.MacCode
import androidx.compose.foundation.layout.widthIn
import com.dralevo.aparte.ui.designsystem.GlyphIcon
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onSizeChanged
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.ui.designsystem.Glyph
import com.dralevo.aparte.ui.designsystem.ToolbarButton

// Widest a table cell's text may grow.
private val CELL_MAX: Dp = 280.dp

/** Parses [text] as markdown and renders its blocks in a column with a [PlainHost]. */
@Composable
fun PlainMarkdownView(text: String, onLink: ((String) -> Unit)?, onCopy: ((String) -> Unit)?, modifier: Modifier = Modifier) {
    // The text is parsed only when it changes, not on every recomposition, and always with
    // streaming = false.
    val blocks = remember(text) { Markdown.parse(text, streaming = false) }
    // A new host is built only when one of the callbacks changes, so children that remember
    // lambdas keyed on host keep them otherwise.
    val host = remember(onLink, onCopy) { PlainHost(onLink, onCopy) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Top-level blocks start at depth 0, and the column puts 6dp between them.
        blocks.forEach { MarkdownBlock(it, host, 0) }
    }
}

@Composable
fun MarkdownBlock(block: Block, host: MarkdownHost, depth: Int = 0) {
    // Only lists and quotes take the depth: lists use it for markers and accessibility levels,
    // quotes pass it on to their children.
    when (block) {
        is Block.Heading -> HeadingView(block, host)
        is Block.Paragraph -> ParagraphView(block, host)
        is Block.Bullets -> ListView(block, host, depth)
        is Block.Quote -> QuoteView(block, host, depth)
        // Rule carries no data, so it is matched as a single object rather than by type.
        Block.Rule -> HorizontalDivider(Modifier.padding(vertical = 4.dp).testTag("markdown-rule"))
        is Block.Table -> TableView(block, host)
        is Block.Code -> CodeView(block, host)
    }
}

@Composable
private fun headingStyle(level: Int): TextStyle = when (level) {
    // Levels 1 and 2 get bold title sizes. Level 3 and any other value, including out-of-range
    // ones, fall back to headline.
    1 -> Mac.type.title2.copy(fontWeight = FontWeight.Bold)
    2 -> Mac.type.title3.copy(fontWeight = FontWeight.Bold)
    else -> Mac.type.headline
}

@Composable
private fun headingViewContent(
    section: Boolean,
    block: Block.Heading,
    host: MarkdownHost,
) {
    // Section headings (level 1 or 2) get 10dp of space above them, and minor headings get 6dp.
    Column(modifier = Modifier.padding(top = if (section) 10.dp else 6.dp)) {
        CitedLine(
            text = { headingText(block, host) },
            citations = { headingChips(host, block) },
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
    // Paragraph lines use the body style; their chips are drawn beside them by paragraphLineChips.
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
        text = { paragraphLineText(line, host) },
        citations = { paragraphLineChips(host, line) },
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
    // Reports the list as a single column with one row per item, so a five-item list is announced
    // as a five-row collection.
    semantics.collectionInfo = CollectionInfo(rowCount = block.items.size, columnCount = 1)
}

private fun listItemCollection(
    index: Int,
    semantics: SemanticsPropertyReceiver,
) {
    // Each item is one row in the single column, and index is its zero-based position.
    semantics.collectionItemInfo = CollectionItemInfo(rowIndex = index, rowSpan = 1, columnIndex = 0, columnSpan = 1)
}

private fun listItemDescription(
    index: Int,
    block: Block.Bullets,
    depth: Int,
    item: ListItem,
    semantics: SemanticsPropertyReceiver,
) {
    // Position and level are made one-based: index 0 at depth 0 in a three-item list becomes
    // position 1 of 3 at level 1.
    semantics.contentDescription =
        MarkdownStrings.listItem(position = index + 1, count = block.items.size, level = depth + 1, task = item.task)
}

@Composable
private fun listItemLabel(
    block: Block.Bullets,
    index: Int,
    item: ListItem,
    depth: Int,
    c: MacPalette,
) {
    // The marker text comes from ListMarkers and depends on the item's position, task state and
    // depth.
    val s = ListMarkers.marker(block, index, item.task, depth)
    val body = Mac.type.body
    // Only task == true gets the accent color; false and null both use secondaryLabel.
    val l = if (item.task == true) c.accent else c.secondaryLabel
    // The semantics block is remembered per index, block, depth and item, so the lambda passed to
    // the modifier keeps its identity while those inputs stay the same.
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

@Composable
private fun HeadingView(block: Block.Heading, host: MarkdownHost) {
    // One node — the cap only differentiates two cases (section title vs minor head).
    val section = block.level <= 2
    // The heading text, its chips and its rule all sit inside one host.Menu.
    host.Menu { headingViewContent(section, block, host) }
}

// Paragraph lines stack in a tight column (2dp).
@Composable
private fun ParagraphView(block: Block.Paragraph, host: MarkdownHost) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Each line gets its own host.Menu and CitedLine, so chips are placed per line rather than
        // once per paragraph.
        for (line in block.lines) host.Menu { paragraphCitedLine(line, host) }
    }
}

@Composable
private fun ListView(block: Block.Bullets, host: MarkdownHost, depth: Int) {
    val c = Mac.colors

    // Marks the whole column as a list for accessibility services.
    Column(
        modifier = Modifier
            .accessibilityList(MarkdownStrings.LIST)
            .semantics { listViewCollection(block, this) },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each row is tagged with its zero-based index, which matches the rowCount set on the
        // column.
        block.items.forEachIndexed { i, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("markdown-item")
                    .semantics { listItemCollection(i, this) },
                verticalAlignment = Alignment.Top,
            ) {
                // The marker is left out of text selection, so a selection that spans several
                // items picks up only their content.
                DisableSelection {
                    listItemLabel(block, i, item, depth, c)
                }
                Spacer(Modifier.width(6.dp))
                // The body takes the width left after the marker and the 6dp spacer, and its child
                // blocks render one depth deeper.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (item.blocks.isEmpty()) {
                        // An item without blocks still shows an empty label.
                        Label(text = "")
                    }
                    for (child in item.blocks) MarkdownBlock(child, host, depth + 1)
                }
            }
        }
    }
}

// Alert quote: a tinted container with a title row followed by the quote's nested blocks.
@Composable
private fun AlertView(
    block: Block.Quote,
    alert: Alert,
    host: MarkdownHost,
    depth: Int,
) {
    // The tone comes from the alert kind and is used for the tint, the leading bar, the glyph and
    // the fallback title color.
    val tone = AlertLook.color(alert.kind)
    val highContrast = Mac.accessibility.increaseContrast
    val shape = RoundedCornerShape(6.dp)
    val label = MarkdownStrings.alert(alert.kind)
    // Modifier order matters here. Clip comes before background, so the tint and the bar stay
    // inside the rounded corners. Padding comes last, so the bar spans the full height while
    // content starts 13dp in, 10dp past the 3dp bar. With increased contrast, the tint alpha rises
    // from 0.1 to 0.18.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("markdown-alert")
            .accessibilityGroup(label)
            .clip(shape)
            .background(tone.copy(alpha = if (highContrast) 0.18f else 0.1f))
            .drawBehind {
                // The bar is drawn behind the content at the left edge, over the column's full
                // measured height.
                drawRect(
                    tone,
                    topLeft = Offset.Zero,
                    size = Size(3.dp.toPx(), size.height),
                )
            }
            .padding(start = 13.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DisableSelection {
                Box(Modifier.size(12.dp)) {
                    alertGlyph(alert, tone)
                }
            }
            Spacer(Modifier.width(6.dp))
            // A parsed title is rendered inside the host menu. Without one, the label from
            // MarkdownStrings.alert is shown in headline style and the tone color.
            alert.title?.let { inlines ->
                host.Menu { alertTitle(inlines, host) }
            }
                ?: Label(
                    label,
                    Mac.type.headline,
                    tone,
                    Modifier.testTag("markdown-alert-title"),
                )
        }

        // Nested blocks keep the alert's depth, whereas plain quotes add one.
        block.blocks.forEach { MarkdownBlock(it, host, depth) }
    }
}

@Composable
private fun TableView(block: Block.Table, host: MarkdownHost) {
    val colors = Mac.colors
    // The grid line color goes through Mac.contrast.border, and the header fill reuses the code
    // background.
    val line = Mac.contrast.border(colors.separator)
    val header = Mac.code.background
    // Geometry is computed in the measure policy and read by drawBehind, which runs
    // after measurement.
    val geometry = remember { mutableStateOf(TableGeometry()) }
    // The header is row 0, so row indices used for semantics and styling include it. The column
    // count comes from the header's cell count.
    val rows = listOf(block.header) + block.rows
    // Every row must have exactly this many cells, because the measure policy finds each cell at r
    // * columns + col.
    val columns = block.header.size
    val scroll = rememberScrollState()
    val tableModifier = Modifier
      .fillMaxWidth()
      .testTag("markdown-table")
      .accessibilityGroup(MarkdownStrings.TABLE)
      .horizontalScroll(scroll)
    // Horizontal scroll lets the grid grow wider than the screen. propagateMinConstraints = false
    // keeps the fillMaxWidth minimum from being forced onto the grid, so the grid takes its
    // natural width.
    Box(modifier = tableModifier, propagateMinConstraints = false) {
      // Reports rows.size rows, header included, and the given number of columns.
      val tableSemantics = remember(rows, columns) { { receiver: SemanticsPropertyReceiver -> receiver.tableCollectionInfo(rows, columns) } }
      // The lambda is keyed only on the colors. It reads geometry at draw time, so new
      // measurements reach it without rebuilding the lambda.
      val gridLines = remember(header, line) { { scope: DrawScope -> drawTableLines(header, geometry, line, scope) } }
      // Each column is as wide as its widest cell and each row as tall as its tallest
      // cell; measurables are laid out row by row, `columns` cells per row.
      val measurePolicy = remember(columns, rows) {
        // Example: two columns and two rows, with cell intrinsic widths of 40 and 90 in the header
        // and 60 and 30 below. The widths become 60 and 90, and the table is 150 wide.
        MeasurePolicy { measurables, _ ->
          val widths = IntArray(columns) { col ->
            rows.indices.maxOf { r -> measurables[r * columns + col].maxIntrinsicWidth(Int.MAX_VALUE) }
          }
          // A fixed width makes every cell in a column equally wide, so the Box content alignment
          // has room to act; height is left free.
          val placeables = measurables.mapIndexed { index, m ->
            m.measure(Constraints.fixedWidth(widths[index % columns]))
          }
          // Each row is as tall as its tallest cell: cells 20 and 34 tall give a row 34 tall.
          val heights = rows.indices.map { r ->
            (0 until columns).maxOf { placeables[r * columns + it].height }
          }
          val width = widths.sum()
          val height = heights.sum()
          // Storing the sizes here lets drawTableLines draw the header fill and the rules to match
          // the measured grid.
          geometry.value = TableGeometry(width, heights)
          layout(width, height) {
            // Cells are placed left to right, then top to bottom, moving by column width and row
            // height. placeRelative mirrors x in right-to-left layouts.
            var y = 0
            rows.indices.forEach { r ->
              var x = 0
              (0 until columns).forEach { col ->
                placeables[r * columns + col].placeRelative(x, y)
                x += widths[col]
              }
              y += heights[r]
            }
          }
        }
      }
      Layout(
        content = {
          rows.forEachIndexed { r, cells ->
            cells.forEachIndexed { c, cell ->
            val cellSemantics = remember(r, c) {
              { receiver: SemanticsPropertyReceiver -> receiver.cellItemInfo(r, c) }
            }
            // Alignment is set per column from block.aligns, which needs an entry for every column
            // index.
            val alignment = when (block.aligns[c]) {
              CellAlign.START -> Alignment.TopStart
              CellAlign.CENTER -> Alignment.TopCenter
              CellAlign.END -> Alignment.TopEnd
            }
            Box(
              modifier = Modifier
                .testTag("markdown-cell")
                .semantics(properties = cellSemantics)
                .padding(horizontal = 8.dp, vertical = 4.dp),
              contentAlignment = alignment,
            ) {
              // Each cell's content goes through its own host.Menu.
              host.Menu { tableCell(cell, host, r, block, c) }
            }
            }
          }
        },
        modifier = Modifier.semantics(properties = tableSemantics).drawBehind(gridLines),
        measurePolicy = measurePolicy,
      )
    }
}

/**
 * Maps the column alignment to a text alignment, so wrapped lines inside a cell line up the same
 * way as the cell's box.
 */
private fun align(align: CellAlign): TextAlign =
    when (align) {
        CellAlign.START -> TextAlign.Start
        CellAlign.CENTER -> TextAlign.Center
        CellAlign.END -> TextAlign.End
    }

// Code block: a non-selectable header row above horizontally scrollable highlighted code.
@Composable
private fun CodeView(block: Block.Code, host: MarkdownHost) {
    val c = Mac.colors
    val code = Mac.code
    val shape = RoundedCornerShape(6.dp)
    // Highlighting reruns only when the text, the language or the code palette changes.
    val highlighted = remember(block.text, block.language, code) {
        highlight(block.text, block.language, code)
    }
    // Clip and background share the 6dp shape. End padding is only 4dp so the copy button sits
    // near the edge, and the code scroller adds its own 6dp at the end.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("markdown-code")
            .accessibilityGroup(MarkdownStrings.code(block.language))
            .clip(shape)
            .background(code.background, shape)
            .padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 8.dp),
    ) {
        DisableSelection {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // A block without a language shows the literal label code.
                Text(
                    text = block.language ?: "code",
                    modifier = Modifier.weight(1f),
                    color = c.tertiaryLabel,
                    style = Mac.type.caption.copy(fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium),
                )
                // Copy passes the raw block text, not the highlighted string, to host.copy. The
                // button is disabled when host.canCopy is false.
                ToolbarButton(
                    Glyph.COPY,
                    MarkdownStrings.COPY_CODE,
                    remember(host, block) { { host.copy(block.text) } },
                    Modifier.testTag("markdown-code-copy"),
                    size = 22.dp,
                    enabled = host.canCopy,
                    element = ElementId.COPY_CODE,
                )
            }
        }
        // Long lines scroll sideways instead of wrapping, and the code sits inside the host menu
        // and a selection container.
        Box(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(end = 6.dp)) {
            host.Menu {
                SelectionContainer {
                    Text(
                        text = highlighted,
                        color = c.label,
                        style = Mac.type.mono,
                    )
                }
            }
        }
    }
}

/** Syntax-tints [text] with the colors of the [code] palette. */
fun highlight(text: String, language: String?, code: MacCode): AnnotatedString = buildAnnotatedString {
    // The whole text is appended first, and tokens only add color spans by offset, so each token's
    // start and end must lie within the text. The when covers every TokenKind, so a new kind needs
    // a color here.
    append(text)
    for (token in CodeHighlight.tokens(text, language)) {
        val color = when (token.kind) {
            TokenKind.KEYWORD -> code.keyword
            TokenKind.STRING -> code.string
            TokenKind.COMMENT -> code.comment
            TokenKind.NUMBER -> code.number
            TokenKind.KEY -> code.key
        }
        addStyle(SpanStyle(color = color), token.start, token.end)
    }
}

/**
 * Render an [Inline] body into an [AnnotatedString]. Bold → SemiBold, italic → Italic,
 * strike → LineThrough, inline code → [MacCode.background] + mono, link → accent, underlined
 * on hover (open hands off to [open]).
 */
fun rich(
    inline: Inline,
    link: Color,
    code: MacCode,
    mono: androidx.compose.ui.text.TextStyle,
    open: (String) -> Unit,
): AnnotatedString = buildAnnotatedString {
    // Spans are applied by offsets into inline.text and may overlap, so text that is both bold and
    // linked gets both styles.
    append(inline.text)
    inline.spans.forEach { span ->
        when (span.kind) {
            SpanKind.BOLD -> addStyle(SpanStyle(fontWeight = FontWeight.SemiBold), span.start, span.end)
            SpanKind.ITALIC -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), span.start, span.end)
            SpanKind.STRIKE -> addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), span.start, span.end)
            SpanKind.CODE -> addStyle(
                SpanStyle(fontFamily = mono.fontFamily, background = code.background),
                span.start,
                span.end,
            )
            SpanKind.LINK -> {
                // A link span with no url is skipped: return@forEach moves on to the next span and
                // leaves that text as plain text.
                val url = span.url ?: return@forEach
                // The link uses the accent color and is underlined only on hover. Activating it
                // calls open with the url, which hands it to the host.
                addLink(
                    LinkAnnotation.Url(
                        url = url,
                        styles = TextLinkStyles(
                            style = SpanStyle(color = link),
                            hoveredStyle = SpanStyle(color = link, textDecoration = TextDecoration.Underline),
                        ),
                        linkInteractionListener = { open(url) },
                    ),
                    span.start,
                    span.end,
                )
            }
        }
    }
}

/**
 * An inline-rendered text run with link dispatch through the [MarkdownHost]; styling is done by
 * [rich]. The link handler is remembered per host.
 */
@Composable
private fun RichText(
    inline: Inline,
    host: MarkdownHost,
    style: TextStyle,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    val c = Mac.colors
    val code = Mac.code
    val mono = Mac.type.mono
    // The link callback is remembered per host, so it keeps its identity between recompositions.
    val open = remember(host) { { url: String -> host.openLink(url) } }
    // The built string passes through host.text before it is shown.
    val text = host.text(rich(inline, c.accent, code, mono, open))
    val s = if (textAlign != null) style.copy(textAlign = textAlign) else style
    // LinkLabel is chosen whenever any link span exists, even one that rich skipped because it had
    // no url.
    if (inline.spans.any { it.kind == SpanKind.LINK }) {
        LinkLabel(text, s, c.label, modifier)
    } else {
        Label(text, s, c.label, modifier)
    }
}

@Composable
private fun headingText(block: Block.Heading, host: MarkdownHost) {
    RichText(
        inline = block.inline,
        host = host,
        style = headingStyle(block.level),
        modifier = Modifier
            .testTag("markdown-heading")
            .semantics { heading() },
    )
}

@Composable
private fun headingChips(host: MarkdownHost, block: Block.Heading) {
    host.Chips(block.inline.citations)
}

// 3dp bar down the quote's leading edge.
private fun DrawScope.quoteBar(bar: Color) {
    // The 3dp width is converted to pixels at draw time, and the bar spans the quote's full
    // height.
    val w = 3.dp.toPx()
    drawRect(bar, size = Size(w, size.height))
}

// A quote: an alert draws as its tinted box, a plain quote as its blocks one level deeper beside a bar.
@Composable
private fun QuoteView(block: Block.Quote, host: MarkdownHost, depth: Int) {
    val alert = block.alert
    // An alert quote is drawn entirely by AlertView and gets none of the plain quote styling.
    if (alert != null) return AlertView(block, alert, host, depth)
    val bar = Mac.colors.tertiaryLabel
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(MarkdownTags.QUOTE)
            .accessibilityGroup(MarkdownStrings.QUOTE)
            .drawBehind { quoteBar(bar) }
            .padding(start = 13.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Children go one depth deeper. The 13dp start padding leaves a 10dp gap after the 3dp
        // bar.
        block.blocks.forEach { MarkdownBlock(it, host, depth + 1) }
    }
}

// 3dp accent bar down the alert's leading edge.
private fun DrawScope.alertBar(tone: Color) {
    val w = 3.dp.toPx()
    drawRect(tone, size = Size(w, size.height))
}

@Composable
private fun alertGlyph(alert: Alert, tone: Color) {
    // The glyph is chosen by alert kind and tinted with the tone; the caller places it in a 12dp
    // box.
    GlyphIcon(AlertLook.glyph(alert.kind), tone)
}

// Alert header: the inline title with its source chips rendered by the host.
@Composable
private fun alertTitle(title: Inline, host: MarkdownHost) {
    CitedLine(
        text = {
            RichText(
                title, host, Mac.type.headline,
                modifier = Modifier.testTag("markdown-alert-title"),
            )
        },
        citations = { host.Chips(title.citations) },
    )
}

private fun SemanticsPropertyReceiver.cellItemInfo(row: Int, col: Int) {
    // The arguments are row index, row span 1, column index and column span 1; row 0 is the
    // header.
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
    // The text and the chips share a row, 6dp apart and aligned to the top.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Text is capped at CELL_MAX (280dp), so longer cell text wraps and makes the row taller
        // instead of widening the column.
        RichText(
            cell, host,
            if (r == 0) Mac.type.body.copy(fontWeight = FontWeight.SemiBold)
            else Mac.type.body,
            Modifier.widthIn(max = CELL_MAX), align(block.aligns[col]),
        )
        host.Chips(cell.citations)
    }
}

private fun SemanticsPropertyReceiver.tableCollectionInfo(rows: List<*>, columns: Int) {
    // The row count includes the header row.
    collectionInfo = CollectionInfo(rows.size, columns)
}

// Header fill over the first row and a one-pixel rule along the bottom edge of every row.
private fun drawTableLines(header: Color, geometry: MutableState<TableGeometry>, line: Color, scope: DrawScope) = with(scope) {
                // Reads the sizes stored by the measure policy. Before the first measurement, rows
                // is empty and nothing is drawn.
                val g = geometry.value
                if (g.rows.isEmpty()) return@with
                // Header background spans the first row.
                drawRect(header, size = Size(g.width.toFloat(), g.rows.first().toFloat()))
                // With row heights 20 and 30, the header fill covers y 0 to 20, and the rules sit
                // at y 19 and y 49, each inside the bottom pixel of its row.
                var y = 0f
                g.rows.forEach { h ->
                    y += h
                    // One-pixel rule along the bottom edge of each row.
                    drawRect(line, topLeft = Offset(0f, y - 1f), size = Size(g.width.toFloat(), 1f))
                }
}
