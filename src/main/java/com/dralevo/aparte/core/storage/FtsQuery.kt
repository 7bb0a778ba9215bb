package com.dralevo.aparte.core.storage

/**
 * Turns what is typed into a full-text MATCH expression that cannot reach the engine as syntax.
 *
 * Each run of letters and digits survives as its own double-quoted token, with a trailing star,
 * so matching is by prefix; what is dropped is punctuation, never words.
 */
object FtsQuery {

    /** Each maximal run of letters and digits, across scripts. Everything else separates. */
    private val token = Regex("[\\p{L}\\p{N}]+")

    /**
     * The MATCH expression for [input], or null when there is nothing left to search for.
     */
    fun of(input: String): String? {
        val words = token.findAll(input).map(MatchResult::value).toList()
        // Blank or punctuation-only input gives null rather than an empty expression.
        if (words.isEmpty()) return null
        // Quoting each word keeps operators and quotes as plain text: "a-b c" becomes "a"* "b"*
        // "c"*.
        return words.joinToString(" ") { "\"$it\"*" }
    }
}
