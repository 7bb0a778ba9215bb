/*
 * Immutable value for one block of a note; `last` defaults to `first`, and the fields that only
 * some kinds use default to empty, null or false.
 */
package com.dralevo.aparte.feature.notes

data class NoteBlock(
    val kind: BlockKind,
    val first: Int,
    val last: Int = first,
    val spans: List<NoteSpan> = emptyList(),
    val level: Int = 0,
    val ordered: String? = null,
    val done: Boolean? = null,
    val title: String? = null,
    val callout: String? = null,
    val text: String = "",
    val cells: List<NoteCell> = emptyList(),
    val header: Boolean = false,
    val top: Boolean = false,
    val bottom: Boolean = false,
    val widths: List<Int> = emptyList(),
) {
    /**
     * Joins the spans' text with no separator, so a block with no spans yields an empty string.
     */
    val plain: String get() = spans.joinToString("") { it.text }
}
