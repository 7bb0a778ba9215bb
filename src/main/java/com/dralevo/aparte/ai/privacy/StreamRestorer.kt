package com.dralevo.aparte.ai.privacy

/**
 * Restores redacted labels in a streamed reply as its deltas arrive. An unclosed `[` is held back,
 * so a label split across deltas is restored whole.
 */
class StreamRestorer(
    private val redaction: Redaction,
    private val mode: RestoreMode,
    private val json: Boolean,
) {
    // Text not yet emitted, and the text of the current line emitted so far.
    private val pending = StringBuilder()
    private val line = StringBuilder()

    /**
     * Returns text ready to show, which is empty while only a held label is pending.
     */
    fun push(delta: String): String {
        // Nothing was redacted, so the delta passes through unchanged.
        if (redaction.empty) return delta
        pending.append(delta)
        // Hold back from the last `[` while it is unclosed and no more than HOLD characters from the end.
        val fence = pending.lastIndexOf('[')
        // A `]` after the last `[` means that label is complete, so nothing is held.
        val open = fence >= 0 && pending.indexOf(']', fence) < 0
        // Hold only while the unclosed tail is short. With 100 pending and the last `[` at 70, 30
        // characters are held back; with it at 50, all 100 go out.
        val emit = if (open && pending.length - fence <= HOLD) fence else pending.length
        return take(emit)
    }

    /** The rest, once the stream is over -- an open `[` that would not close is not a label. */
    fun finish(): String = if (redaction.empty) "" else take(pending.length)

    private fun take(upTo: Int): String {
        // An empty chunk skips the restore call and leaves the line unchanged.
        if (upTo == 0) return ""
        val out = pending.substring(0, upTo)
        pending.delete(0, upTo)
        // The current line's earlier text is passed along only when the chunk contains a `[`.
        val restored = redaction.restore(out, mode, json, if ('[' in out) line.toString() else "")
        // The line keeps only what follows the chunk's last newline.
        val turn = out.lastIndexOf('\n')
        // With no newline, turn is -1 and the whole chunk extends the current line.
        if (turn >= 0) line.clear()
        line.append(out, turn + 1, out.length)
        return restored
    }

    private companion object {
        /** How far past an unclosed `[` text is held back before it is emitted anyway. */
        const val HOLD = 40
    }
}
