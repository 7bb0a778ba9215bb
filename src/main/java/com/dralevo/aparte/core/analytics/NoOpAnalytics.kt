package com.dralevo.aparte.core.analytics

/** Analytics that accepts, and does, nothing. */
object NoOpAnalytics : Analytics {
    /**
     * Every event is dropped. Nothing is stored, forwarded or logged.
     */
    override fun track(event: AnalyticsEvent) = Unit
}
