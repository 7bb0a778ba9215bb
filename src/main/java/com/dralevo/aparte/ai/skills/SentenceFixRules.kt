package com.dralevo.aparte.ai.skills

import kotlin.math.abs

/**
 * The acceptance rules for a sentence-fix answer: the shape already holds
 * ([SkillJson] validated the answer), now the content must be a fix and not
 * a rewrite. A rejected answer produces no proposal at all.
 */
object SentenceFixRules {

    private val WHITESPACE = Regex("\\s+")

    /**
     * The corrected text when [answer] may become a proposal, else null. The
     * rules, each answering a way "fix" turns into "rewrite":
     *  - anything identical modulo whitespace carries no value
     *  - `changed` must be set and agree with an actual difference
     *  - length ratio: short sentences answer with character slack, long
     *    sentences with a ratio range
     *  - word survival: at least half of the sentence's words must come back
     *    verbatim
     */
    fun accept(original: String, answer: SentenceFixAnswer): String? {
        // Outer whitespace is trimmed on both sides so it never counts toward length.
        val before = original.trim()
        val text = answer.text.trim().takeIf { it.isNotEmpty() } ?: return null
        // A differing text with changed false is still rejected, as is a whitespace-only
        // difference.
        if (!answer.changed || squash(text) == squash(before)) return null
        if (before.length < SHORT) {
            // Example: a 20-char sentence accepts answers of 4 to 36 chars.
            if (abs(text.length - before.length) > SHORT_SLACK) return null
        } else {
            // The original is at least SHORT chars, so no division by zero. Example: 50 chars
            // accepts 30 to 80.
            val ratio = text.length.toDouble() / before.length
            if (ratio < MIN_RATIO || ratio > MAX_RATIO) return null
        }
        // Lowercase letter-and-digit runs, so case and punctuation fixes never count as lost
        // words; repeated words count each time.
        val words = words(before)
        if (words.size >= MIN_WORDS) {
            val after = words(text).toSet()
            val kept = words.count { it in after }
            // Example: 6 words with 3 surviving gives 0.5 and passes; 2 fails.
            if (kept.toDouble() / words.size < MIN_KEPT) return null
        }
        return text
    }

    private fun squash(text: String) = text.split(WHITESPACE).filter { it.isNotEmpty() }.joinToString(" ")

    private fun words(text: String) =
        WORD.findAll(text.lowercase()).map { it.value }.toList()

    private val WORD = Regex("[\\p{L}\\p{N}]+")

    /** Below this length corrections answer in characters, not ratios. */
    const val SHORT = 24
    const val SHORT_SLACK = 16
    const val MIN_RATIO = 0.60
    const val MAX_RATIO = 1.60
    /** Fraction of the sentence's words that must survive, verbatim. */
    const val MIN_KEPT = 0.50
    /** Below this many words the survival test is skipped. */
    const val MIN_WORDS = 4
}
