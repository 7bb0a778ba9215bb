package com.dralevo.aparte.core.session

/** Pure text replacement for editing a sentence. */
object SentenceText {
    /**
     * Replaces the span [span] of [full] (trimmed) with [text] (trimmed).
     * A null or out-of-range span replaces everything.
     */
    fun replace(full: String, span: IntRange?, text: String): String {
        val whole = full.trim()
        val clean = text.trim()
        // The span indexes the trimmed text and its last index is inclusive.
        if (span == null || span.first < 0 || span.last >= whole.length || span.first > span.last) {
            return clean
        }
        // For example, "a b c" with span 2..2 and "x" gives "a x c".
        return (whole.substring(0, span.first) + clean + whole.substring(span.last + 1)).trim()
    }
}
