package com.dralevo.aparte.feature.meeting

/**
 * The intents hoisted out of the controls and the floating panel, implemented
 * once by the host.
 */
interface BarActions {
    /**
     * pause, resume, stop and hide have no default body, so every host must implement them. The
     * others default to doing nothing.
     */
    fun pause()

    fun resume()

    fun stop()

    fun hide()

    /** Open the host's app. */
    fun openApp() {}

    /** Typing started or stopped. */
    fun typing(active: Boolean) {}

    /** Flip the floating panel's entries view. */
    fun toggleTranscript() {}

    // The in-meeting drawers.
    fun toggleInsights() {}

    fun toggleAuto() {}
}
