package com.dralevo.aparte.core.storage

/**
 * One indexable unit of a page's text.
 */
data class NoteChunk(
    /** Line this chunk starts at. */
    val line: Int,
    /** Time label of the chunk. */
    val label: String,
    val source: String,
    val text: String,
)
