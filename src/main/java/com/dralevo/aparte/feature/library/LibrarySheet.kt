/*
 * Models each sheet that can be open as one immutable data variant carrying the ids and text that
 * sheet shows. Because the interface is sealed, a `when` over LibrarySheet can be exhaustive, so a
 * new variant must be handled wherever one is used.
 */
package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingTypeOption
import com.dralevo.aparte.core.storage.FolderContents
import com.dralevo.aparte.core.storage.InterviewPlan
import com.dralevo.aparte.core.storage.PlanSource

sealed interface LibrarySheet {
    data class Rename(val id: MeetingId, val title: String) : LibrarySheet
    data class Delete(val id: MeetingId, val title: String, val cancel: Boolean = false) : LibrarySheet
    data class Type(
        val id: MeetingId,
        val title: String,
        val selected: String,
        val options: List<MeetingTypeOption>,
    ) : LibrarySheet
    /**
     * sources defaults to an empty list, so a Plan can be built from the plan alone.
     */
    data class Plan(
        val id: MeetingId,
        val title: String,
        val plan: InterviewPlan,
        val sources: List<PlanSource> = emptyList(),
    ) : LibrarySheet
    /**
     * Unlike DeleteGroup, id here is nullable.
     */
    data class GroupName(
        val id: Long?,
        val name: String,
        val moving: List<MeetingId> = emptyList(),
        val parentId: Long? = null,
        val parent: String? = null,
    ) : LibrarySheet

    /**
     * contents defaults to a FolderContents from its no-argument constructor.
     */
    data class DeleteGroup(
        val id: Long,
        val name: String,
        val contents: FolderContents = FolderContents(),
        val recording: Boolean = false,
    ) : LibrarySheet

    /**
     * Both fields are nullable but have no defaults, so callers must pass them, even as null.
     */
    data class NewPage(
        val groupId: Long?,
        val group: String?,
    ) : LibrarySheet

    data class RenamePage(val id: Long, val title: String) : LibrarySheet

    data class DeletePage(val id: Long, val title: String) : LibrarySheet
}
