package com.dralevo.aparte.core.audit

/** The event families of the audit log. An unknown key reads as [AUDIT]. */
enum class AuditCategory(val key: String) {
    AI("ai"),
    NETWORK("network"),
    AI_ACTIONS("ai_actions"),
    MICROPHONE("microphone"),
    ACCOUNTS("accounts"),
    SUSPICIOUS("suspicious"),
    AUDIT("audit"),
    SECURITY("security"),
    SYNC("sync"),
    USAGE("usage"),
    FILES("files"),
    DOWNLOADS("downloads"),
    PURCHASES("purchases"),
    PERMISSIONS("permissions");

    companion object {
        /**
         * Keys match exactly and case-sensitively; changing one makes earlier values fall back to
         * AUDIT, indistinguishable from genuine audit events.
         */
        fun of(key: String): AuditCategory =
            entries.firstOrNull { it.key == key } ?: AUDIT
    }
}
