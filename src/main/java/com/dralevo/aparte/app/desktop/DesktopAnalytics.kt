/*
 * Turns desktop state into analytics values: sync problems become error kinds, distribution
 * channels and OS names become analytics enums, and build flags pick a delivery mode. Both
 * delivery and sharesFakeData read DEBUG_PROPERTY by default, so one "true" system property
 * changes both together. context assembles the AnalyticsContext from an install id, reading its
 * remaining defaults from system properties, DesktopFlags and Language.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.AnalyticsChannel
import com.dralevo.aparte.core.analytics.AnalyticsContext
import com.dralevo.aparte.core.analytics.AnalyticsPlatform
import com.dralevo.aparte.core.analytics.BuildType
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.flags.DistributionChannel
import com.dralevo.aparte.core.sync.SyncProblem

/**
 * Analytics on the desktop.
 *
 * A JVM property, [DEBUG_PROPERTY], switches delivery to the debug path.
 * Development builds otherwise use [AnalyticsDelivery.VALIDATE].
 */
object DesktopAnalytics {
    const val DEBUG_PROPERTY = "aparte.analytics.debug"

    /**
     * A null problem stays null. Each other problem maps to the ErrorKind of the same name, and
     * the exhaustive when with no else branch stops compiling if a SyncProblem constant is added.
     */
    fun syncError(problem: SyncProblem?): ErrorKind? = when (problem) {
        null -> null
        SyncProblem.NOT_ENTITLED -> ErrorKind.NOT_ENTITLED
        SyncProblem.NO_ACCOUNT -> ErrorKind.NO_ACCOUNT
        SyncProblem.RESTRICTED -> ErrorKind.RESTRICTED
        SyncProblem.UNAVAILABLE -> ErrorKind.UNAVAILABLE
        SyncProblem.ACCOUNT_CHANGED -> ErrorKind.ACCOUNT_CHANGED
        SyncProblem.OTHER_ACCOUNT -> ErrorKind.OTHER_ACCOUNT
        SyncProblem.CLOUD_DELETED -> ErrorKind.CLOUD_DELETED
        SyncProblem.NETWORK -> ErrorKind.NETWORK
        SyncProblem.QUOTA -> ErrorKind.QUOTA
        SyncProblem.INCOMPLETE -> ErrorKind.INCOMPLETE
        SyncProblem.LOCKED -> ErrorKind.LOCKED
        SyncProblem.NO_KEY -> ErrorKind.NO_KEY
        SyncProblem.KEY_REFUSED -> ErrorKind.KEY_REFUSED
        // This is the only case whose name differs.
        SyncProblem.FAILED -> ErrorKind.UNEXPECTED
    }

    /**
     * Whether fake data may go to the debug endpoint: only when [DEBUG_PROPERTY]
     * is set.
     */
    fun sharesFakeData(
        fake: Boolean,
        debug: Boolean = System.getProperty(DEBUG_PROPERTY) == "true",
    ): Boolean = fake && debug

    /**
     * The order of the branches sets precedence. For example, configured=true, debug=true,
     * fake=true gives DEBUG, because debug is checked before fake. The same call with debug=false
     * gives NONE. An unconfigured app gives NONE whatever the other flags are, and a non-dev build
     * with release=false also gives NONE.
     */
    fun delivery(configured: Boolean, dev: Boolean, fake: Boolean, release: Boolean = true, debug: Boolean = System.getProperty(DEBUG_PROPERTY) == "true"): AnalyticsDelivery =
        when {
            !configured -> AnalyticsDelivery.NONE
            debug -> AnalyticsDelivery.DEBUG
            // Fake data never reaches VALIDATE or SEND, so the debug path is the only route for
            // it, as sharesFakeData also requires.
            fake -> AnalyticsDelivery.NONE
            dev -> AnalyticsDelivery.VALIDATE
            release -> AnalyticsDelivery.SEND
            else -> AnalyticsDelivery.NONE
        }

    /**
     * A missing os.name or os.version becomes "", and platform() reports "" as LINUX.
     */
    fun context(
        installId: String,
        dev: Boolean,
        channel: DistributionChannel = DesktopFlags.channel(),
        osName: String = System.getProperty("os.name").orEmpty(),
        osVersion: String = System.getProperty("os.version").orEmpty(),
    ): AnalyticsContext =
        AnalyticsContext(
            appVersion = "1.0.2",
            build = if (dev) BuildType.DEV else BuildType.PACKAGED,
            channel = analyticsChannel(channel),
            platform = platform(osName),
            osVersion = osVersion,
            language = Language.current.tag,
            installId = installId,
        )

    fun analyticsChannel(channel: DistributionChannel): AnalyticsChannel =
        when (channel) {
            DistributionChannel.DIRECT -> AnalyticsChannel.DIRECT
            DistributionChannel.STORE -> AnalyticsChannel.STORE
        }

    /**
     * Matching is a case-insensitive prefix test. "Mac OS X" gives MACOS and "Windows 11" gives
     * WINDOWS. Anything else, including "" or "FreeBSD", falls through to LINUX.
     */
    fun platform(osName: String): AnalyticsPlatform =
        when {
            osName.startsWith("Mac", ignoreCase = true) -> AnalyticsPlatform.MACOS
            osName.startsWith("Windows", ignoreCase = true) -> AnalyticsPlatform.WINDOWS
            else -> AnalyticsPlatform.LINUX
        }
}
