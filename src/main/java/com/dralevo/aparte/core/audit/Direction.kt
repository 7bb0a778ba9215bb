package com.dralevo.aparte.core.audit

/**
 * Who initiated a call. Closed set of origins.
 */
enum class Direction(val key: String) {
    /**
     * [of] matches these short keys, not the enum names.
     */
    OUTGOING("out"),

    INCOMING("in"),

    BROWSER("browser");

    companion object {
        /** Unknown keys fall back to [OUTGOING]. */
        fun of(key: String): Direction =
            entries.find { it.key == key } ?: OUTGOING
    }
}
