package com.dralevo.aparte.ai.skills

/** A recorded change to the memory text, with the text as it was before. */
data class MemoryUpdate(
    /** When the change was made. */
    val atEpochMs: Long,
    /** A description of the change. */
    val change: String,
    /** The text as it was before the change. */
    val before: String,
)
