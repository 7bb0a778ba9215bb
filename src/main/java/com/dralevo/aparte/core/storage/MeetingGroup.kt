package com.dralevo.aparte.core.storage

/**
 * A named, colored group of meetings.
 *
 * [collapsed] holds the group's expand/collapse state.
 */
data class MeetingGroup(
    val id: Long,
    val name: String,
    val colorIndex: Int? = null,
    val collapsed: Boolean = false,
    val count: Int = 0,
    val createdAt: Long = 0,
    /** The folder this nests under (null = top level). */
    val parentId: Long? = null,
    /** Position among the groups, set through [MeetingGroupRepository.reorder]. */
    val order: Long = 0,
    /** Whether number privacy is on for this group
     *  ([MeetingGroupRepository.setPrivateNumbers]). */
    val privateNumbers: Boolean = false,
)
