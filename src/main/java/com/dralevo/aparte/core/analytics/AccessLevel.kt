package com.dralevo.aparte.core.analytics

/**
 * The account's access level.
 */
enum class AccessLevel : AnalyticsId {
    NONE,
    TRIAL,
    /**
     * Reported lowercase, e.g. "subscribed"; renaming an entry changes the sent value.
     */
    SUBSCRIBED,
    LIFETIME,
}
