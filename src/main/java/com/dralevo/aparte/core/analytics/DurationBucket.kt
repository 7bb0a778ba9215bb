package com.dralevo.aparte.core.analytics

/**
 * Coarse duration buckets, so that an exact duration is never reported.
 */
enum class DurationBucket : AnalyticsId {
    UNDER_5_MIN,
    FROM_5_TO_15_MIN,
    FROM_15_TO_30_MIN,
    FROM_30_TO_60_MIN,
    OVER_60_MIN;

    companion object {
        /** Buckets a raw duration in milliseconds. */
        fun of(ms: Long): DurationBucket {
            // Integer division floors: 299_999 ms gives 4 minutes, UNDER_5_MIN; 300_000 ms gives
            // FROM_5_TO_15_MIN. Negative input also lands in UNDER_5_MIN.
            val minutes = ms / 60_000
            return when {
                minutes < 5 -> UNDER_5_MIN
                minutes < 15 -> FROM_5_TO_15_MIN
                minutes < 30 -> FROM_15_TO_30_MIN
                minutes < 60 -> FROM_30_TO_60_MIN
                else -> OVER_60_MIN
            }
        }
    }
}
