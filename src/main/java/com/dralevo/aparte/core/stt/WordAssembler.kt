/*
 * Groups subword tokens into words. A token opens a new word when it is the first token, or starts
 * with a space or ▁, and also contains a letter or digit. Each word runs up to the next opening
 * token and is timed from its first token's start to the next word's start, or to the clip
 * duration for the last word.
 */
package com.dralevo.aparte.core.stt

import com.dralevo.aparte.core.model.TimedWord
import kotlin.math.max
import kotlin.math.roundToLong

/** Merges subword tokens into timed words; "▁" or a leading space marks a word boundary. */
object WordAssembler {
    private const val WORD_MARK = '▁'

    fun words(tokens: List<String>, startSeconds: List<Float>, durationSeconds: Float): List<TimedWord> {
        // If the token count and the timestamp count differ, no words are returned.
        if (tokens.isEmpty() || tokens.size != startSeconds.size) return emptyList()
        val starts = mutableListOf<Int>()
        tokens.forEachIndexed { i, raw ->
            val boundary = i == 0 || raw.startsWith(' ') || raw.startsWith(WORD_MARK)
            if (boundary && clean(raw).any { it.isLetterOrDigit() }) {
                starts += i
            } else if (starts.isEmpty() && clean(raw).isNotEmpty()) {
                starts += i
            }
        }
        return starts.mapIndexedNotNull { n, first ->
            val last = if (n + 1 < starts.size) starts[n + 1] else tokens.size
            val text = tokens.subList(first, last).joinToString("") { clean(it) }.trim()
            if (text.isEmpty()) {
                null
            } else {
                val start = startSeconds[first]
                val end = if (last < tokens.size) startSeconds[last] else durationSeconds
                // max stops the end from falling before the start; for example, a start of 1.2 s
                // and a next start of 1.1 s give 1200 to 1200 ms.
                TimedWord(text, millis(start), millis(max(end, start)))
            }
        }
    }

    private fun clean(token: String): String = token.replace(WORD_MARK, ' ').trim()

    private fun millis(seconds: Float): Long = (seconds * 1000).roundToLong()
}
