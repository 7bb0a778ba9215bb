package com.dralevo.aparte.core.analytics

/**
 * Usage analytics.
 */
interface Analytics {
    /**
     * Records one event.
     */
    fun track(event: AnalyticsEvent)
}
