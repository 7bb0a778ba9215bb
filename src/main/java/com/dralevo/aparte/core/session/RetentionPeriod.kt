package com.dralevo.aparte.core.session

/**
 * Automatic transcript retention: finished meetings older than
 * the period are considered expired.
 */
enum class RetentionPeriod(val key: String, val millis: Long) {
    /**
     * Each millis value is days times 86,400,000, so 30d is 2,592,000,000.
     */
    DAY("24h", 86_400_000L),
    WEEK("7d", 604_800_000L),
    MONTH("30d", 2_592_000_000L),
    QUARTER("90d", 7_776_000_000L);

    companion object {
        /**
         * A null or unknown key returns null.
         */
        fun fromKey(key: String?): RetentionPeriod? = entries.firstOrNull { it.key == key }
    }
}
