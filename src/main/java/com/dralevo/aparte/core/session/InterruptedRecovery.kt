package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.MeetingRepository

/**
 * Recovery for sessions left unfinished: they are marked as interrupted at the current
 * wall-clock time, and their ids are returned.
 */
class InterruptedRecovery(
    private val repository: MeetingRepository,
    private val wallClock: WallClock,
) {
    /**
     * One timestamp is read once and applied to every unfinished session.
     */
    suspend fun run(): List<MeetingId> = repository.interruptUnfinished(wallClock.epochMillis())
}
