package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/**
 * Whether a folder, page or meeting is private.
 *
 * [None] treats nothing as private.
 */
interface PrivateNumberScope {
    /**
     * A null groupId stands for unfiled, as in Page.groupId.
     */
    suspend fun folder(groupId: Long?): Boolean

    suspend fun page(pageId: Long): Boolean

    suspend fun meeting(meetingId: MeetingId): Boolean

    /**
     * Answers false for every folder, page and meeting, null groupId included.
     */
    object None : PrivateNumberScope {
        override suspend fun folder(groupId: Long?): Boolean = false

        override suspend fun page(pageId: Long): Boolean = false

        override suspend fun meeting(meetingId: MeetingId): Boolean = false
    }
}
