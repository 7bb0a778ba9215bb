package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.analytics.AnalyticsPreferences

/** Observes the opt-in flag into the switch. */
internal class ConsentObserver(private val usage: AnalyticsPreferences, private val presenter: DataPresenter) {
    /**
     * Suspends for as long as the consent flow emits.
     */
    suspend fun observe() {
        usage.observe()
            .collect(ConsentCollector(presenter))
    }
}
