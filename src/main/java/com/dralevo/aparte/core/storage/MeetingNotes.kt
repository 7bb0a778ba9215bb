package com.dralevo.aparte.core.storage

object MeetingNotes {
    const val MAX = 4000
    const val QUOTE_MAX = 120

    fun clean(text: String?): String? = text?.trim()?.take(MAX)?.trim()?.ifEmpty { null }

    /**
     * Reduces a segment to a single-line excerpt: trim, collapse every whitespace run to one
     * space, then ellipsise at [QUOTE_MAX].
     */
    fun quote(text: String?): String? {
        val flat = text?.trim()?.replace(Regex("\\s+"), " ")?.ifEmpty { return null } ?: return null
        // Keeps QUOTE_MAX - 1 characters so that, with the ellipsis, a quote is at most 120
        // characters.
        return if (flat.length <= QUOTE_MAX) flat else flat.take(QUOTE_MAX - 1).trimEnd() + "…"
    }
}
