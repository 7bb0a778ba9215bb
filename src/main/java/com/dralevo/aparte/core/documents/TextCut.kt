package com.dralevo.aparte.core.documents

/**
 * Truncating text to a budget, head and tail.
 *
 * A long text is kept in two pieces: most of the budget in order from the
 * start, the rest from the end, wedged together with a bracket that says,
 * plainly, that something is missing. "[…]" reads as what it is and repeats
 * identically every time — the same text truncates the same way on every call.
 *
 * Both ends are cut at a separator where one lies within reach, so a kept seam
 * lands between words, never through one; and both take whole characters, so a
 * surrogate pair broken at an edge costs that one character, not two.
 */
object TextCut {
    /** Most of the budget, in order, from the start. */
    private const val HEAD_SHARE = 7

    /** Shares the budget is dealt in: 7 head + 3 tail. */
    private const val SHARES = 10

    /** How far either way a cut looks for something to fall on: a bad cut costs a few words, a far one would cost whole sentences. */
    private const val LOOKAROUND = 300

    /** The bracket a gap wears: distinct enough to read as missing text, identical every time. */
    const val MARKER = "\n\n[\u2026]\n\n"

    /**
     * [text] brought within [max] characters, and whether anything was taken.
     * Within budget it is returned whole; over it the head and the tail meet at
     * [MARKER], the head at the larger share.
     */
    fun cut(text: String, max: Int): Pair<String, Boolean> {
        if (text.length <= max) return text to false
        // A budget too small for the marker gets a bare prefix with no marker. A negative max
        // gives an empty string.
        if (max <= MARKER.length) return safe(text, max.coerceAtLeast(0)) to true

        val room = max - MARKER.length
        // With the 7-character marker and max 1000, room is 993, head 695 and tail 298.
        val head = room * HEAD_SHARE / SHARES
        val tail = room - head

        val headEnd = before(text, head)
        // The tail is measured back from the end, so a cut at `after` can only make it shorter
        // than `tail`.
        val tailStart = after(text, text.length - tail)
        // Both pieces lie within `head` and `tail` and trimming only shortens them, so the result
        // never exceeds `max`.
        return text.substring(0, headEnd).trimEnd() + MARKER + text.substring(tailStart).trimStart() to true
    }

    /** Where a kept piece ends: at the last separator within reach, or at the last whole character under it. */
    private fun before(text: String, index: Int): Int {
        val floor = (index - LOOKAROUND).coerceAtLeast(0)
        val line = text.lastIndexOf('\n', startIndex = index)
        // The range starts at 1 so that a separator at position 0 never empties the head.
        if (line in floor.coerceAtLeast(1)..index) return line
        val space = text.lastIndexOf(' ', startIndex = index)
        if (space in floor.coerceAtLeast(1)..index) return space
        /** A cut between the halves of a surrogate pair drops the high half too, so the piece never ends on half a character. */
        return if (index > 0 && text[index - 1].isHighSurrogate()) index - 1 else index
    }

    /** Where a kept piece begins: after the first separator within reach, or at the first whole character at or over it. */
    private fun after(text: String, index: Int): Int {
        val ceiling = (index + LOOKAROUND).coerceAtMost(text.length)
        val line = text.indexOf('\n', startIndex = index)
        // A separator at or past `ceiling` is out of reach. The +1 keeps the tail from starting on
        // the separator itself.
        if (line in index until ceiling) return line + 1
        val space = text.indexOf(' ', startIndex = index)
        if (space in index until ceiling) return space + 1
        /** Mirror of [before]: a piece never starts on the low half of a surrogate pair. */
        return if (index < text.length && text[index].isLowSurrogate()) index + 1 else index
    }

    /** [text] up to [max] characters, never splitting a surrogate pair. */
    private fun safe(text: String, max: Int): String =
        if (max > 0 && text[max - 1].isHighSurrogate()) text.substring(0, max - 1) else text.substring(0, max)
}
