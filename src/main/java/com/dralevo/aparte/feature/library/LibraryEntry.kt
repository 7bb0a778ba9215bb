package com.dralevo.aparte.feature.library

/** One item in the library: a meeting or a page. */
sealed interface LibraryEntry {
    val key: String
    val time: Long

    data class MeetingEntry(
        val row: LibraryRow,
    ) : LibraryEntry {
        /**
         * The prefixes keep meeting and page keys apart even when their ids match.
         */
        override val key get() = "meeting-${row.id.value}"
        override val time get() = row.startedAt
    }

    data class PageEntry(
        val row: PageRow,
    ) : LibraryEntry {
        override val key get() = "page-${row.id}"
        override val time get() = row.createdAt
    }
}
