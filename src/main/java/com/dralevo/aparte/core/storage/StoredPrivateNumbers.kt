package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/** Resolves a page or meeting to its group and checks whether that group keeps numbers private. */
public class StoredPrivateNumbers(
    private val groups: MeetingGroupRepository,
    private val pages: PageRepository,
) : PrivateNumberScope {
    /**
     * A null groupId returns false without loading groups, so ungrouped items are never private.
     */
    override suspend fun folder(groupId: Long?): Boolean =
        groupId?.let { id -> groups.groups().privateNumbers(id) } ?: false

    /**
     * A page that isn't found also reports false.
     */
    override suspend fun page(pageId: Long): Boolean = folder(pages.page(pageId)?.groupId)

    override suspend fun meeting(meetingId: MeetingId): Boolean = folder(groups.groupOf(meetingId))
}
