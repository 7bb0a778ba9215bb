/*
 * Buckets how an AI action ended, reported as its lowercase name.
 */
package com.dralevo.aparte.core.analytics

enum class AiResult : AnalyticsId {
    COMPLETED,
    TRUNCATED,
    REFUSED,
    FAILED,
    CANCELLED,
}
