package com.dralevo.aparte.core.analytics

/** Where a paywall appeared from. */
enum class PaywallSource : AnalyticsId {
    /**
     * These are the places a paywall can be reported from. A new entry point needs its own entry.
     */
    FIRST_USE, MENU, SETTINGS, NOTICE, READ_ONLY
}
