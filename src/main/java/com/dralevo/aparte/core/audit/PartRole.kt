package com.dralevo.aparte.core.audit

/** Chat-message role of a content part — the [key] is the wire value. */
enum class PartRole(val key: String) {
    SYSTEM("system"),
    USER("user"),
    ASSISTANT("assistant");

    /**
     * Matching is exact and case-sensitive, so "System" also reads back as USER.
     */
    companion object {
        /** Unknown keys fall back to [USER]. */
        fun of(key: String): PartRole = entries.firstOrNull { it.key == key } ?: USER
    }
}
