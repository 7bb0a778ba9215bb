package com.dralevo.aparte.feature.notes

/** One found item: its label, its text, the score it ranked with, where it came from,
 *  and [context], which defaults to the text itself. */
data class Found(
    val label: String,
    val text: String,
    val source: FoundSource,
    val score: Int,
    val context: String = text,
)
