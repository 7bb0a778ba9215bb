package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.Segment
import kotlinx.coroutines.flow.Flow

/**
 * The read-only side of [MeetingRepository].
 */
interface MeetingReader {
    /** Every saved meeting, as it changes. */
    fun observeMeetings(): Flow<List<Meeting>>

    /**
     * uid and idOf map in opposite directions between a MeetingId and its String uid, and each
     * lookup may return null.
     */
    suspend fun meeting(id: MeetingId): Meeting?
    suspend fun uid(id: MeetingId): String?
    suspend fun idOf(uid: String): MeetingId?
    suspend fun segments(meetingId: MeetingId): List<Segment>

    /** The segments of one meeting, as they change. */
    fun observeSegments(meetingId: MeetingId): Flow<List<Segment>>
}
