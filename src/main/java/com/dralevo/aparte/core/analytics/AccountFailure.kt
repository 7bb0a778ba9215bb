package com.dralevo.aparte.core.analytics

/**
 * Why connecting an account failed, as a fixed bucket.
 */
enum class AccountFailure : AnalyticsId {
    CANCELLED,
    DENIED,
    /**
     * Sent as "calendar_not_granted"; entry names are the reported values, lowercased.
     */
    CALENDAR_NOT_GRANTED,
    ADMIN_APPROVAL,
    TIMEOUT,
    NETWORK,
    NO_MAILBOX,
    RECONNECT,
    OTHER,
}
