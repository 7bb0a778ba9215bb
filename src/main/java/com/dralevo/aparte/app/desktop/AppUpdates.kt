/*
 * Wraps an update bridge for the menu bar and the recording session: check tracks the click and
 * asks the bridge to look for updates, and holdWhile forwards each change of the recording flag to
 * bridge.busy. Instances come only from start, which checks the channel and launch options, then
 * loads and starts the bridge.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ElementId
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.flags.DistributionChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

internal class AppUpdates(private val bridge: UpdateBridge, private val analytics: Analytics) {
    fun check() {
        // The click is tracked before the bridge call, so it is counted even if the check throws.
        analytics.track(AnalyticsEvent.ButtonClicked(ScreenId.MENU_BAR, ElementId.CHECK_FOR_UPDATES))
        bridge.check()
    }

    // Marks the updater busy for as long as recording is on.
    fun holdWhile(recording: Flow<Boolean>, scope: CoroutineScope): Job =
        scope.launch { recording.distinctUntilChanged().collect { bridge.busy(it) } }

    companion object {
        // Returns null for non-direct channels, for dev, fake and probe launches,
        // when no bridge is available, or when the bridge fails to start.
        fun start(channel: DistributionChannel, options: LaunchOptions, analytics: Analytics, bridge: () -> UpdateBridge?): AppUpdates? {
            if (channel != DistributionChannel.DIRECT) return null
            if (options.dev || options.fake != null || options.trainingKeys || options.startupOnly || options.measure) return null
            val loaded = bridge() ?: return null
            // A start that throws is tracked as an unexpected update error and counted as false,
            // so the caller gets null rather than the exception.
            val started = runCatching(loaded::start).onFailure {
                analytics.track(AnalyticsEvent.AppError(ErrorArea.UPDATE, ErrorKind.UNEXPECTED))
            }.getOrDefault(false)
            // A start that returns false also yields null, but tracks no error.
            return if (started) AppUpdates(loaded, analytics) else null
        }
    }
}
