package com.dralevo.aparte.core.audit

/** How an AI call ended. An unknown key reads as [FAILED]. */
enum class AiStatus(val key: String) {
    COMPLETED("completed"),
    TRUNCATED("truncated"),
    REFUSED("refused"),
    FAILED("failed"),
    CANCELLED("cancelled");

    companion object {
        /**
         * Exact, case-sensitive match; a renamed key makes earlier values read FAILED.
         */
        fun of(key: String): AiStatus =
            entries.firstOrNull { it.key == key } ?: FAILED
    }
}
