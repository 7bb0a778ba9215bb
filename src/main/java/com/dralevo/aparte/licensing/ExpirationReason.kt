package com.dralevo.aparte.licensing

/** Why a subscription expired. */
enum class ExpirationReason {
    /**
     * UNKNOWN is the catch-all entry; the others each name a specific cause.
     */
    AUTO_RENEW_DISABLED, BILLING_ERROR, PRICE_INCREASE, PRODUCT_UNAVAILABLE, UNKNOWN,
}
