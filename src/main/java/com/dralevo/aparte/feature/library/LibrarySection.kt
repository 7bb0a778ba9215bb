package com.dralevo.aparte.feature.library

/** A Library section. With [group] it's a Folder. */
data class LibrarySection(
    val title: String,
    val rows: List<LibraryRow>,
    val group: GroupHeader? = null,
    /** Pages filed in this folder. */
    val pages: List<PageRow> = emptyList(),
    /** Date-filtered out entirely; a folder section then shows nothing, like a collapsed one. */
    val hidden: Boolean = false,
) {
    /**
     * A section without a group is always open, so hidden only empties folder sections. Both shown
     * and shownEntries go through this check, so meetings and pages disappear together.
     */
    private val isOpen: Boolean get() = group == null || (!group.collapsed && !hidden)

    /** Rows actually on screen. A collapsed folder shows nothing. */
    val shown: List<LibraryRow> get() = if (isOpen) rows else emptyList()

    /** Every item in the section (meetings + pages) sorted newest-first, the unified feed. */
    val entries: List<LibraryEntry>
        get() = (rows.map<LibraryRow, LibraryEntry> { LibraryEntry.MeetingEntry(it) } +
                pages.map<PageRow, LibraryEntry> { LibraryEntry.PageEntry(it) })
            .sortedByDescending { it.time }

    /** Open-only unified entries (collapsed folder shows nothing). */
    val shownEntries: List<LibraryEntry>
        get() = if (isOpen) entries else emptyList()
}
