package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

import kotlinx.coroutines.flow.Flow

/**
 * The groups of meetings, their membership, and the per-type default groups.
 */
interface MeetingGroupRepository {
    /**
     * Re-emits the whole list on change; groups() is the one-shot read.
     */
    fun observeGroups(): Flow<List<MeetingGroup>>

    suspend fun groups(): List<MeetingGroup>

    /** Create a group and return its id, or null when the name or the parent is refused. `now` arrives as a parameter. [parentId] nests it under an existing folder. */
    suspend fun create(name: String, now: Long, colorIndex: Int? = null, parentId: Long? = null): Long?

    /** Persist this [ids] order as each group's [MeetingGroup.order]. */
    suspend fun reorder(ids: List<Long>)

    /** Move [id] under [parentId] (null → top level). False when the move is refused. */
    suspend fun moveFolder(id: Long, parentId: Long?): Boolean

    suspend fun contents(id: Long): FolderContents

    /** Delete [id] with what lies under it, sparing the meetings in [protect]. False when nothing was deleted. */
    suspend fun deleteTree(id: Long, protect: Set<MeetingId> = emptySet()): Boolean

    /**
     * False means the rename was not applied.
     */
    suspend fun rename(id: Long, name: String): Boolean

    /**
     * Null is the no-color value, as MeetingGroup.colorIndex defaults to it.
     */
    suspend fun setColor(id: Long, colorIndex: Int?)

    /**
     * Sets the group's MeetingGroup.collapsed value.
     */
    suspend fun setCollapsed(id: Long, collapsed: Boolean)

    /** Turn this group's number privacy on/off; does nothing by default. */
    suspend fun setPrivateNumbers(id: Long, on: Boolean) {}

    /**
     * A null groupId fits the nullable values typeDefaults returns.
     */
    suspend fun setTypeDefault(typeId: String, groupId: Long?)

    /**
     * Unlike deleteTree, takes no protect set and returns no result.
     */
    suspend fun delete(id: Long)

    /** Add [meetings] to [groupId], or ungroup them when [groupId] is null. */
    suspend fun move(meetings: List<MeetingId>, groupId: Long?)

    /** The current per-type defaults — typeId → groupId. */
    suspend fun typeDefaults(): Map<String, Long?>

    /** The per-type default group id (typeId → groupId). */
    fun observeTypeDefaults(): Flow<Map<String, Long?>>

    /** The group [meeting] belongs to, or null; null by default. */
    suspend fun groupOf(meeting: MeetingId): Long? = null
}
