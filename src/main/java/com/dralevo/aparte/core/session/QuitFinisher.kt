package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.EndReason
import com.dralevo.aparte.core.model.MeetingStatus

internal class QuitFinisher(
    private val session: RecordingSession,
    private val quitNanos: Long,
) {
    suspend operator fun invoke() {
        // Finishes as DONE with APP_QUIT, using the quitNanos fixed at construction.
        session.finish(MeetingStatus.DONE, null, "", EndReason.APP_QUIT, quitNanos)
    }
}
