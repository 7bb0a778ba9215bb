package com.dralevo.aparte.core.analytics

/** How a purchase ended. */
enum class PurchaseEnd : AnalyticsId {
    /**
     * This is the outcome of one purchase attempt. PURCHASED here is a different type from
     * SubscriptionChange.PURCHASED.
     */
    PURCHASED, PENDING, CANCELLED, UNVERIFIED, FAILED, NOT_ALLOWED
}
