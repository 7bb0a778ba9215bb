package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.TimedWord

/**
 * Splices successive windows of the same live sentence into one stable caption.
 *
 * Words that two successive windows agree on are committed; only the previous
 * window's unsettled tail is held back. On every update the held tail is aligned
 * with the new window's head word by word: matching words turn into committed
 * text, the rest becomes the new tail. Committed text therefore grows left to
 * right and never changes.
 */
class CaptionText {
    private val committed = mutableListOf<TimedWord>()
    private var previous: List<TimedWord> = emptyList()
    private var start: Long? = null

    fun update(
        partStart: Long,
        windowStartMs: Long,
        words: List<TimedWord>,
    ): Caption {
        // A different partStart means a new sentence, so committed text and the held tail are
        // dropped rather than carried over.
        if (start != partStart) {
            start = partStart
            committed.clear()
            previous = emptyList()
        }
        // Held words that end at or before the new window's start cannot reappear in it, so they
        // are committed unchecked.
        val (confirmed, pending) = previous.partition { it.endMs <= windowStartMs }
        committed.addAll(confirmed)
        val overlapStart = committed.lastOrNull()?.endMs ?: Long.MIN_VALUE
        // A word is in the overlap when its midpoint is at or after the last committed end. For
        // example, a word at 900–1100 ms stays in after a commit that ends at 1000 ms.
        val head = words.filter { (it.startMs + it.endMs) / 2 >= overlapStart }
        // Only the longest agreeing prefix counts. The first mismatch ends the match.
        val matched = pending.zip(head).takeWhile { (held, heard) -> same(held, heard) }.size

        committed.addAll(head.take(matched))
        previous = head.drop(matched)

        val text = committed.joinToString(" ") { it.text }
        val pendingText = previous.joinToString(" ") { it.text }
        val endMs = previous.lastOrNull()?.endMs ?: committed.lastOrNull()?.endMs
        return Caption(text, pendingText, endMs)
    }

    private fun same(a: TimedWord, b: TimedWord): Boolean = normalized(a.text) == normalized(b.text)

    private fun normalized(text: String): String = text.lowercase().filter { it.isLetterOrDigit() }
}
