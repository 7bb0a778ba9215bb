package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.analytics.AnalyticsConsent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Analytics consent flag → the "share usage data" switch. */
internal class ConsentCollector(private val presenter: DataPresenter) : FlowCollector<AnalyticsConsent> {
    override suspend fun emit(value: AnalyticsConsent) {
        // Copies just value.allowed; update's atomic retry keeps fields set by other collectors.
        presenter._state.update { it.copy(consented = value.allowed) }
    }
}
