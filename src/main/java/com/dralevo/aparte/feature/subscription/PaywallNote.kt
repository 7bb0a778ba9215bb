/*
 * Status messages for restore, purchase and key outcomes.
 */
package com.dralevo.aparte.feature.subscription

/** Status messages. */
enum class PaywallNote {
    RESTORE_NONE, RESTORE_FAILED,
    PURCHASE_FAILED, PURCHASE_UNVERIFIED, PAYMENT_NOT_FOUND, CHANGE_IN_PORTAL,
    KEY_NOT_FOUND, KEY_INACTIVE, KEY_LIMIT, KEY_UNKNOWN, KEY_FAILED,
}
