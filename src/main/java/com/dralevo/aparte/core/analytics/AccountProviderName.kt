package com.dralevo.aparte.core.analytics

/**
 * A provider family.
 */
enum class AccountProviderName : AnalyticsId {
    /**
     * Sent as "google"; renaming an entry changes what analytics receives.
     */
    GOOGLE,
    MICROSOFT,
}
