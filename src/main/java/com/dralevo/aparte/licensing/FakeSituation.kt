package com.dralevo.aparte.licensing

/**
 * Fake store account situations. [PROPERTY] is the name of the setting that selects one.
 */
enum class FakeSituation {
    NONE, TRIAL, TRIAL_CANCELLED, TRIAL_ENDED, MONTHLY, YEARLY, LIFETIME,
    LIFETIME_ACTIVE, GRACE, RETRY, EXPIRED, NO_PAYMENTS, NO_PRODUCTS, PENDING;

    /**
     * of(" monthly ") returns MONTHLY; null, blank or unknown values return null instead of
     * throwing like valueOf.
     */
    companion object {
        const val PROPERTY = "aparte.store.fake"

        /** The entry whose name matches [value], ignoring case and surrounding whitespace; null if none. */
        fun of(value: String?): FakeSituation? =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) }
    }
}
