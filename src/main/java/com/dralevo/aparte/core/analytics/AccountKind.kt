package com.dralevo.aparte.core.analytics

/**
 * Whether a connected account is personal or a work account.
 */
enum class AccountKind : AnalyticsId {
    PERSONAL,
    /**
     * Entry names are the reported values, lowercased: this one sends "work".
     */
    WORK,
}
