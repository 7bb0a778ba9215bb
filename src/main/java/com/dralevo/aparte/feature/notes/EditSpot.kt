package com.dralevo.aparte.feature.notes

/** Where an edit is open. */
internal sealed interface EditSpot {
    /** A new block after [after], prefilled with [prefill]. */
    data class New(val after: Int?, val prefill: String = "") : EditSpot

    /**
     * An existing block: lines [first] through [last].
     */
    data class Block(
        val first: Int,
        val last: Int,
        /**
         * The block's text when the spot was taken.
         */
        val original: String? = null,
        /**
         * How many times [original] sits in the note.
         */
        val copies: Int = 1,
        /**
         * Which occurrence this is, counted from the top.
         */
        val copy: Int = 0,
    ) : EditSpot {
        companion object {
            /**
             * Snapshots [text]'s block at [first]..[last] as [original], with how many of
             * it sit in [text] and which occurrence [first] is.
             */
            fun of(text: String, first: Int, last: Int): Block {
                val original = NoteLines.slice(text, first, last)
                val positions = NoteLines.occurrences(text, original)
                // indexOf gives -1 when [first] is not among the positions, and the clamp then
                // counts this as the first occurrence. With positions [2, 9, 15] and first 9,
                // copies is 3 and copy is 1.
                return Block(first, last, original, positions.size, positions.indexOf(first).coerceAtLeast(0))
            }
        }
    }
}
