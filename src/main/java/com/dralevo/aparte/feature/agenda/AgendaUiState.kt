package com.dralevo.aparte.feature.agenda

/** State for the agenda panel: visibility flags plus the parsed rows. */
data class AgendaUiState(
    val visible: Boolean = false,
    val collapsed: Boolean = false,
    val rows: List<AgendaRow> = emptyList(),
    val expanded: Boolean = false,
    val now: Long = 0L,
) {
    /**
     * With 10 rows and not expanded, shown holds the first 6 and more is 4; with 4 rows, more is
     * 0.
     */
    companion object {
        const val PREVIEW_COUNT = 6
    }

    /** Rows to display — all of them when expanded, else the first [PREVIEW_COUNT]. */
    val shown: List<AgendaRow>
        get() = if (expanded) rows else rows.take(PREVIEW_COUNT)

    /** Rows left out of [shown] when not expanded; 0 once expanded. */
    val more: Int
        get() = if (expanded) 0 else (rows.size - PREVIEW_COUNT).coerceAtLeast(0)
}
