package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.session.SessionSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotCollector(private val presenter: RecorderPresenter):FlowCollector<SessionSnapshot> {
    override suspend fun emit(snapshot: SessionSnapshot) {
        // Snapshots are applied in emission order, each after the previous apply returns.
        presenter.apply(snapshot)
    }
}
