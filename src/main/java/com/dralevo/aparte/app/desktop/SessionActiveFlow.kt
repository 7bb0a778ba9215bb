package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Map a [SessionSnapshot] flow to whether its session is active. */
internal class SessionActiveFlow(
    private val source: Flow<SessionSnapshot>,
) : Flow<Boolean> {
    /**
     * Every collect subscribes to source anew with its own collector; no collector is shared
     * between collections.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SessionActiveCollector(collector))
    }
}
