package com.dralevo.aparte.app.desktop

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Applies a [UiBridge] lock and polls until the window reports it as locked (state 1).
 * While the state reads -1 the request is sent again. Gives up with `false` after
 * [timeoutMs], or at once when there is no bridge.
 */
internal class WindowLock(
    private val bridge: UiBridge?,
    private val windowTitle: String,
    private val request: (UiBridge, String) -> Unit,
    private val state: (UiBridge, String) -> Int,
    private val timeoutMs: Long = 2_000,
    private val intervalMs: Long = 50,
) {
    suspend fun apply(): Boolean {
        val bridge = bridge ?: return false
        request(bridge, windowTitle)
        // The first request is sent before the timeout starts. Defaults allow about 40 polls (2000
        // / 50 ms) before returning false.
        return withTimeoutOrNull(timeoutMs) {
            var current = state(bridge, windowTitle)
            while (current != 1) {
                delay(intervalMs)
                // Re-send only while the state reads -1; other non-1 values just keep polling. The
                // delay comes first, so re-sends are spaced at least intervalMs apart.
                if (current == -1) request(bridge, windowTitle)
                current = state(bridge, windowTitle)
            }
            true
        } ?: false
    }

    companion object {
        fun zoom(bridge: UiBridge?, windowTitle: String) = WindowLock(
            bridge = bridge,
            windowTitle = windowTitle,
            request = UiBridge::lockZoom,
            state = UiBridge::lockZoomState,
        )

        fun floating(bridge: UiBridge?, windowTitle: String) = WindowLock(
            bridge = bridge,
            windowTitle = windowTitle,
            request = UiBridge::floatPanel,
            state = UiBridge::floatPanelState,
        )
    }
}
