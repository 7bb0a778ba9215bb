/*
 * Holds the fixed properties of one run and flattens them into a map of analytics values keyed by
 * the companion's constants. Plain strings are wrapped as text values, while build, channel and
 * platform supply their own value.
 */
package com.dralevo.aparte.core.analytics

/**
 * A run's fixed properties, attached to tracked events.
 */
data class AnalyticsContext(
    val appVersion: String,
    val build: BuildType,
    val channel: AnalyticsChannel,
    val platform: AnalyticsPlatform,
    val osVersion: String,
    val language: String,
    val installId: String,
) {
    /** The context as a flat property map. */
    val properties: Map<String, AnalyticsValue>
        get() = mapOf(
            APP_VERSION to AnalyticsValue.Text(appVersion),
            BUILD to build.value,
            CHANNEL to channel.value,
            OS to platform.value,
            OS_VERSION to AnalyticsValue.Text(osVersion),
            LANGUAGE to AnalyticsValue.Text(language),
            INSTALL_ID to AnalyticsValue.Text(installId),
        )

    /**
     * Each key here appears in the properties map and again in NAMES, so a new property needs
     * adding in both places. The platform goes under the os key.
     */
    companion object {
        const val APP_VERSION = "app_version"
        const val BUILD = "build"
        const val CHANNEL = "channel"
        const val OS = "os"
        const val OS_VERSION = "os_version"
        const val LANGUAGE = "language"
        const val INSTALL_ID = "install_id"

        /** All context property keys. */
        val NAMES: List<String> =
            listOf(APP_VERSION, BUILD, CHANNEL, OS, OS_VERSION, LANGUAGE, INSTALL_ID)
    }
}
