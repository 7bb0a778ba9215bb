package com.dralevo.aparte.core.storage

/**
 * One ranked search hit: a matching chunk of one page.
 */
data class NoteHit(
    val pageId: Long,
    /** Line and label of the chunk. */
    val line: Int,
    val label: String,
    val source: String,
    val text: String,
    /** Ranking score of the hit. */
    val rank: Double,
)
