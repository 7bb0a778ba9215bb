package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards state.active for every snapshot; repeated equal values are not filtered.
 */
internal class SessionActiveCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SessionSnapshot> {
    override suspend fun emit(value: SessionSnapshot) =
        downstream.emit(value.state.active)
}
