package com.dralevo.aparte.core.analytics

/**
 * The analytics consent the app is acting on: the user's choice and the
 * install id that goes with it.
 */
data class AnalyticsConsent(
    val choice: AnalyticsChoice = AnalyticsChoice.UNASKED,
    val installId: String? = null,
) {
    /** True only when the user allowed analytics and an install id exists. */
    val allowed: Boolean get() = choice == AnalyticsChoice.ALLOWED && installId != null
}
