package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.session.RetentionPeriod

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Reads the retention period into the state. */
internal class RetentionCollector(private val presenter: DataPresenter) : FlowCollector<RetentionPeriod> {
    override suspend fun emit(value: RetentionPeriod) {
        // Replaces only retention; update keeps fields written by concurrent collectors intact.
        presenter._state.update { it.copy(retention = value) }
    }
}
