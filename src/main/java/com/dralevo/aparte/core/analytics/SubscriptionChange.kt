/*
 * Lists the billing transitions that analytics can report, as AnalyticsId values.
 */
package com.dralevo.aparte.core.analytics

/** A billing transition. */
enum class SubscriptionChange : AnalyticsId {
    TRIAL_STARTED, PURCHASED, CONVERTED, RENEWAL_OFF, RENEWAL_ON, GRACE, BILLING_RETRY,
    EXPIRED, REFUNDED
}
