package com.dralevo.aparte.core.session

/**
 * Auto-stop settings as chosen by the user.
 */
data class AutoStopPreferences(
    val enabled: Boolean = true,
    val silenceMinutes: Int = DEFAULT_SILENCE_MINUTES,
    val countdownSeconds: Int = DEFAULT_COUNTDOWN_SECONDS,
) {
    /** What a controller needs to run with, or null when auto-stop is off. */
    fun config(meetingApps: List<String>): AutoStopConfig? {
        // A null config means auto-stop is off, so callers get no settings at all.
        if (!enabled) return null
        // releaseMs keeps its default. The Long factor keeps the product Long, so 5 minutes gives
        // 300,000 ms.
        return AutoStopConfig(
            silenceMs = silenceMinutes * 60_000L,
            countdownMs = countdownSeconds * 1_000L,
            apps = meetingApps,
        )
    }

    companion object {
        const val DEFAULT_SILENCE_MINUTES = 5
        const val DEFAULT_COUNTDOWN_SECONDS = 30

        /** Allowed silence lengths, in minutes. */
        val SILENCES = listOf(2, 5, 10, 15)

        /** Allowed countdown lengths, in seconds. */
        val COUNTDOWNS = listOf(15, 30, 60)
    }
}
