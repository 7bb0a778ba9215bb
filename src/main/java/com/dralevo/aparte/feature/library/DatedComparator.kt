package com.dralevo.aparte.feature.library

/**
 * Orders sections by their most recent entry time, newest first; a section
 * without entries counts as time 0.
 */
internal class DatedComparator : Comparator<LibrarySection> {
    /**
     * Arguments are swapped so later times sort first; equal times compare as 0.
     */
    override fun compare(a: LibrarySection, b: LibrarySection): Int =
        compareValues(
            b.entries.maxOfOrNull { it.time } ?: 0L,
            a.entries.maxOfOrNull { it.time } ?: 0L,
        )
}
