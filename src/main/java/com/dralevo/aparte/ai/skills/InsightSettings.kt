package com.dralevo.aparte.ai.skills

object InsightSettings {
    const val SKILL = "insights"
    const val MODE = "insights.mode"
    const val INTERVAL = "insights.interval"
    const val LIMIT = "insights.limit"

    const val DEFAULT_INTERVAL_S = 60
    const val DEFAULT_LIMIT = 20

    /**
     * Five minutes, 300000 ms.
     */
    const val WINDOW_MS = 5 * 60 * 1000L

    /**
     * No entry is zero, so callsPerHour never divides by zero. Example: 30 s and limit 20 gives
     * min(120, 20) = 20; 300 s and 40 gives 12.
     */
    val INTERVALS = listOf(30, 60, 120, 300)
    val LIMITS = listOf(10, 20, 40)

    val MODEL = ModelSettings.skill(SKILL)

    private const val HOUR_S = 3600

    /**
     * Exact, case-sensitive name match.
     */
    fun mode(value: String?): InsightMode =
        InsightMode.entries.firstOrNull { it.name == value } ?: InsightMode.ON_DEMAND

    /** Accepts only values from the settings list; anything else falls back to the default. */
    fun interval(value: String?): Int = value?.toIntOrNull()?.takeIf { it in INTERVALS } ?: DEFAULT_INTERVAL_S

    fun limit(value: String?): Int = value?.toIntOrNull()?.takeIf { it in LIMITS } ?: DEFAULT_LIMIT

    /** Calls per hour, capped by both the interval and the limit. */
    fun callsPerHour(
        intervalS: Int,
        limit: Int,
    ): Int = minOf(HOUR_S / intervalS, limit)
}
