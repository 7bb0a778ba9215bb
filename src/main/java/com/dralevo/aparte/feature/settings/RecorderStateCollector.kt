package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.session.SessionSnapshot

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Recorder state: the screen shows whether a session is recording. */
internal class RecorderStateCollector(private val presenter: DataPresenter) : FlowCollector<SessionSnapshot> {
    override suspend fun emit(value: SessionSnapshot) {
        // Read once, so every retry of update sees the same value.
        val recording = value.state.active
        // Confirming can only be cleared here, never set.
        presenter._state.update {
            it.copy(
                recording = recording,
                // A pending confirmation is dismissed once recording starts.
                confirming = it.confirming && !recording,
            )
        }
    }
}
