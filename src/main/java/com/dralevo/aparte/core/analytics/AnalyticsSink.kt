package com.dralevo.aparte.core.analytics

/** Receives analytics events together with their context. */
fun interface AnalyticsSink {
    /**
     * It has a single method, so a lambda can act as a sink.
     */
    fun send(event: AnalyticsEvent, context: AnalyticsContext)
}
