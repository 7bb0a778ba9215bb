package com.dralevo.aparte.ui.designsystem

object Carets {
    /**
     * Where the text cursor belongs after [old] becomes [new]. The text is assumed to change at one
     * contiguous point.
     */
    fun after(old: String, new: String, caret: Int): Int {
        val common = old.commonPrefixWith(new).length
        // When the change can sit at the caret, place it there rather than further right.
        val prefix = if (common > caret && new.endsWith(old.substring(caret))) caret else common
        if (caret < prefix) return caret
        val suffix = old.substring(prefix).commonSuffixWith(new.substring(prefix)).length
        // A caret after the changed span shifts by the length change. A caret inside the span
        // moves to the span's end.
        return if (caret >= old.length - suffix) caret + new.length - old.length else new.length - suffix
    }
}
