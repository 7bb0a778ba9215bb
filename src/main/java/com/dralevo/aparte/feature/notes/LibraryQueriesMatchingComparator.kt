package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.model.Meeting

/**
 * Orders meetings oldest first by their epoch-millisecond start time.
 */
class LibraryQueriesMatchingComparator :
    Comparator<Meeting> {
    override fun compare(a: Meeting, b: Meeting): Int = compareValues(a.startedAtEpochMs, b.startedAtEpochMs)
}
