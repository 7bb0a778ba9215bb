package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.session.MeetingRetention

/** Observes the retention period into the state. */
internal class RetentionObserver(private val rules: MeetingRetention, private val presenter: DataPresenter) {
    /**
     * Suspends for as long as the retention flow emits.
     */
    suspend fun observe() {
        rules.observe()
            .collect(RetentionCollector(presenter))
    }
}
