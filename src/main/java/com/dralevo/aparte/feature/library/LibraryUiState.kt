package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingGroup

data class LibraryUiState(
    val sections: List<LibrarySection> = emptyList(),
    val selected: MeetingId? = null,
    val opened: OpenedMeeting? = null,
    val query: String = "",
    val results: List<SearchResult>? = null,
    val sheet: LibrarySheet? = null,
    val loaded: Boolean = false,
    val typed: Boolean = false,
    val panel: PanelRequest? = null,
    val groups: List<MeetingGroup> = emptyList(),
    val marked: Set<MeetingId> = emptySet(),
    val recording: Boolean = false,
    // The open notebook page, or null when none is.
    val page: Long? = null,
    val pageResults: List<PageResult>? = null,
    val opening: Long = 0L,
    val nodes: List<LibraryNode> = emptyList(),
    val folder: Long? = null,
    val folders: List<FolderChoice> = emptyList(),
    val imported: ImportNotice? = null,
    // Whether any meeting types are offered.
    val hasTypes: Boolean = false,
) {
    /**
     * Looks only at sections; nodes do not count.
     */
    val empty: Boolean get() = sections.isEmpty()

    /** Meeting ids in display order: the sections' shown rows, or, when there
     *  are nodes, the meetings among them. */
    val visible: List<MeetingId> get() =
        if (nodes.isEmpty()) sections.flatMap { section -> section.shown.map { it.id } }
        else nodes.mapNotNull { (it as? LibraryNode.Item)?.entry?.let { entry -> (entry as? LibraryEntry.MeetingEntry)?.row?.id } }

    fun pageRow(id: Long?): PageRow? = sections.flatMap { it.pages }.firstOrNull { it.id == id }

    /** What a page line says about it: its notebook and its kind. */
    fun pageCaption(row: PageRow): String = listOfNotNull(
        groups.firstOrNull { it.id == row.groupId }?.name,
        PageTemplates.kindLabel(row.kind),
    ).joinToString(" · ")

    /**
     * A null id never matches, so a section without a group is never picked even though its group
     * id is also null.
     */
    fun header(id: Long?): GroupHeader? = sections.firstOrNull { it.group?.id == id && id != null }?.group

    /**
     * Searches every section's rows, not just the shown ones, so this can find a meeting missing
     * from visible.
     */
    fun row(id: MeetingId?): LibraryRow? = sections.flatMap { it.rows }.firstOrNull { it.id == id }

    /** True for the selected meeting and the marked ones, unless a folder is
     *  open. */
    fun highlighted(id: MeetingId): Boolean =
        folder == null && (id == selected || id in marked)

    /**
     * Same folder rule as highlighted: only the open page is highlighted, and nothing is while a
     * folder is open.
     */
    fun pageHighlighted(id: Long): Boolean = folder == null && page == id
}
