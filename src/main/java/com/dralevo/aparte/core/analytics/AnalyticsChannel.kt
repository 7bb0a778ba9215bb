package com.dralevo.aparte.core.analytics

/** How the app is distributed. */
enum class AnalyticsChannel : AnalyticsId {
    /**
     * Sent under the "channel" key as "direct" or "store".
     */
    DIRECT,
    STORE,
}
