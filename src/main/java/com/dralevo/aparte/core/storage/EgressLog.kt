package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Ledger of every time sensitive data left the device.
 */
interface EgressLog {
    /** Recent egress events, capped to [limit] rows. */
    fun observeRecent(limit: Long = EGRESS_LIMIT): Flow<List<EgressEntry>>

    /** Recent egress events of one kind; a null [kind] keeps every event. */
    fun observeRecent(kind: EgressKind?, limit: Long = EGRESS_LIMIT): Flow<List<EgressEntry>> =
        observeRecent(limit).map { entries -> entries.filter { kind == null || it.kind == kind } }

    /**
     * The full egress ledger for one meeting, unbounded by the recent-window cap.
     * [observeRecent] is a capped recency window; reading one meeting's record through it
     * would drop rows once the meeting alone exceeds [EGRESS_LIMIT].
     */
    fun observeMeeting(meetingId: MeetingId): Flow<List<EgressEntry>>

    /** Appends an egress event. */
    suspend fun record(entry: NewEgress)

    /**
     * The kind overload caps before it filters, so with the default 200 a kind can return fewer
     * than 200 rows even when more exist; observeMeeting ignores this cap.
     */
    companion object {
        /** Default number of rows returned by [observeRecent]. */
        const val EGRESS_LIMIT: Long = 200
    }
}
