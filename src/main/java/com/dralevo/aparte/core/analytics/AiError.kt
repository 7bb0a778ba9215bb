package com.dralevo.aparte.core.analytics

/**
 * Why an AI action failed, as a fixed bucket.
 */
enum class AiError : AnalyticsId {
    /**
     * Reported as "invalid_key"; keep entry names stable, they are the sent values.
     */
    INVALID_KEY,
    RATE_LIMITED,
    SERVER,
    REJECTED,
    NETWORK,
    UNEXPECTED,
}
