package com.dralevo.aparte.core.storage

/**
 * Limits and cleanup for the text kept as a folder's memory and its summary.
 */
object FolderMemories {

    /** Longest memory text kept, in characters. */
    const val MAX = 1500

    /** Longest summary kept, in characters. */
    const val SUMMARY_MAX = 200

    const val VERSIONS = 10L

    /** Trims [text] and cuts it to [MAX] characters. */
    fun clean(text: String): String = text.trim().take(MAX).trim()

    /** Trims [summary], collapses its whitespace to single spaces, and cuts it to [SUMMARY_MAX] characters. */
    fun cleanSummary(summary: String): String =
        summary.trim().replace(Regex("\\s+"), " ").take(SUMMARY_MAX).trim()
}
