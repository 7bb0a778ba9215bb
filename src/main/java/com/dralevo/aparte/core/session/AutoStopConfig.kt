package com.dralevo.aparte.core.session

/**
 * Settings that control when a session stops itself.
 *
 * @property silenceMs Length of silence, in milliseconds.
 * @property countdownMs Length of the countdown, in milliseconds.
 * @property releaseMs Release time, in milliseconds.
 * @property apps Package names of the meeting apps.
 */
data class AutoStopConfig(
    val silenceMs: Long = DEFAULT_SILENCE_MS,
    val countdownMs: Long = DEFAULT_COUNTDOWN_MS,
    val releaseMs: Long = DEFAULT_RELEASE_MS,
    val apps: List<String> = listOf(),
) {
    companion object {
        /**
         * Example values: 5 min is 300,000 ms, 30 s is 30,000 ms, 5 s is 5,000 ms.
         */
        const val DEFAULT_SILENCE_MS = 5L * 60L * 1000L
        const val DEFAULT_COUNTDOWN_MS = 30L * 1000L
        const val DEFAULT_RELEASE_MS = 5L * 1000L
    }
}
