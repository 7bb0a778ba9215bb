package com.dralevo.aparte.core.analytics

/**
 * An enum usable as a property value, rendering its name lowercase by default.
 */
interface AnalyticsId {
    val name: String

    /**
     * Locale-independent: RATE_LIMITED becomes "rate_limited" on every device.
     */
    val id: String
        get() = name.lowercase()

    /** The property value to report. */
    val value: AnalyticsValue
        get() = AnalyticsValue.Text(id)
}
