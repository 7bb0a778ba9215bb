/*
 * Models parsed markdown as a closed set of block types, holding inline content, table cells or
 * raw code text.
 */
package com.dralevo.aparte.ui.designsystem.markdown

/**
 * A block element.
 */
sealed interface Block {
    data class Heading(val level: Int, val inline: Inline) : Block
    data class Paragraph(val lines: List<Inline>) : Block

    /** A bullet or numbered list. */
    data class Bullets(val ordered: Boolean, val start: Int, val items: List<ListItem>) : Block

    /**
     * Quote holds further blocks, so quotes nest; a non-null alert gives it a kind and optional
     * title.
     */
    data class Quote(val blocks: List<Block>, val alert: Alert? = null) : Block

    data object Rule : Block
    data class Table(
        val header: List<Inline>,
        val aligns: List<CellAlign>,
        val rows: List<List<Inline>>,
    ) : Block
    data class Code(val language: String?, val text: String, val closed: Boolean) : Block
}
