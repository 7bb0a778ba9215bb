package com.dralevo.aparte.core.audit

/** What fired the call. An unknown key reads as [USER]. */
enum class AiTrigger(val key: String) {
    USER("user"),
    AUTOMATIC("automatic");

    companion object {
        /**
         * A renamed key makes earlier values indistinguishable from real USER calls.
         */
        fun of(key: String): AiTrigger = entries.firstOrNull { it.key == key } ?: USER
    }
}
