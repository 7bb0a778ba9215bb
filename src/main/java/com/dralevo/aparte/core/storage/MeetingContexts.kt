package com.dralevo.aparte.core.storage

/**
 * Validation for the free-text meeting description: a present description is
 * real words, a blank one is absent.
 */
object MeetingContexts {
    /** The longest a description may run before it is cut. */
    const val MAX = 4000

    /**
     * Trim, cap at [MAX], then trim again (the cut can land mid-whitespace).
     * Blank input is `null` — "no description", never an empty string.
     */
    fun clean(context: String?): String? =
        context?.trim()?.take(MAX)?.trim()?.ifEmpty { null }
}
