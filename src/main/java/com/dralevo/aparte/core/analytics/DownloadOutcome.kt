package com.dralevo.aparte.core.analytics

/** Result of a download. Carries no cause or detail. */
enum class DownloadOutcome : AnalyticsId {
    /**
     * Exactly two values, so a report reveals only success or failure.
     */
    INSTALLED,
    FAILED,
}
