package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingTypeOption
import com.dralevo.aparte.core.storage.FolderTree
import com.dralevo.aparte.core.storage.InterviewPlanRepository
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.tree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LibraryPresenter(
    private val scope: CoroutineScope,
    val format: TimeFormat,
    private val types: () -> List<MeetingTypeOption>,
    private val plans: InterviewPlanRepository?,
    onOpenPage: (String) -> Unit = {},
    onExpand: (Long) -> Unit = {},
) {

    // Rows and reveals look groups up here, so this should be current before either runs.
    var known: List<MeetingGroup> = emptyList()
    private var revealed: MeetingId? = null
    var active: MeetingId? = null

    /** Once per active meeting: expands its folder path when any folder on it is collapsed. */
    private fun reveal(list: List<Meeting>) {
        val id = active ?: return
        // Only a change of active meeting, or its first appearance in a list, can reveal again.
        if (revealed == id) return
        val meeting = list.firstOrNull { it.id == id } ?: return
        // Marked as handled once the meeting is in the list, so a missing group does not trigger
        // another attempt for the same meeting.
        revealed = id
        val group = known.firstOrNull { it.id == meeting.groupId } ?: return
        if (tree(known).path(group.id).any { folder -> known.firstOrNull { it.id == folder }?.collapsed == true }) {
            scope.launch { expand(group.id) }
        }
    }

    /** Folders depth-first from the roots, then each loose section under its own heading. */
    private fun nodes(
        tree: FolderTree,
        grouped: List<LibrarySection>,
        loose: List<LibrarySection>,
    ): List<LibraryNode> {
        // If two sections share a group id, the later one wins.
        val sections = grouped.associateBy { it.group?.id }
        val out = mutableListOf<LibraryNode>()

        // A collapsed folder hides its subfolders and entries.
        fun folder(id: Long) {
            // A folder without a section is skipped together with all its subfolders.
            val section = sections[id] ?: return
            val header = section.group ?: return
            out.add(LibraryNode.Folder(header))
            if (header.collapsed) return
            tree.childrenOf(id).forEach { folder(it) }
            // Subfolders come before the folder's own entries, which sit one level deeper than its
            // header.
            section.entries.forEach { out.add(LibraryNode.Item(it, header.depth + 1)) }
        }

        tree.childrenOf(null).forEach { folder(it) }
        loose.forEach { section ->
            out.add(LibraryNode.Heading(section.title))
            // Loose entries keep the default item depth.
            section.entries.forEach { out.add(LibraryNode.Item(it)) }
        }
        return out
    }

    private fun row(meeting: Meeting): LibraryRow =
        LibraryRow(
            meeting.id,
            title(meeting),
            time(meeting),
            meeting.durationMs?.let { MeetingTime.duration(it) },
            meeting.status,
            locked(meeting.id),
            plans != null && interview(meeting),
            // Only a group id that still exists is kept.
            meeting.groupId?.takeIf { id -> known.any { it.id == id } },
            known.firstOrNull { it.id == meeting.groupId }?.name,
            known.firstOrNull { it.id == meeting.groupId }?.colorIndex,
            meeting.startedAtEpochMs,
        )

    /** Whether the meeting's type is an interview type; a failing type lookup counts as no types. */
    private fun interview(meeting: Meeting): Boolean =
        runCatching { types() }
            .getOrDefault(emptyList())
            .firstOrNull { it.id == meeting.typeId }
            ?.interview ?: false

    // Only the active meeting is locked.
    private fun locked(id: MeetingId): Boolean = id == active

    fun title(meeting: Meeting): String = LibraryStrings.title(meeting, format)

    private fun time(meeting: Meeting): String = format.clock(meeting.startedAtEpochMs)

    /** Appends the folder ids under [parent] to [order], depth-first. */
    private fun walk(tree: FolderTree, order: MutableList<Long>, parent: Long?) {
        for (child in tree.childrenOf(parent)) {
            // Each parent is added before its children.
            order += child
            walk(tree, order, child)
        }
    }
}
