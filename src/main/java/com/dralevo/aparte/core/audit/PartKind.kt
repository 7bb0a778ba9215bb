package com.dralevo.aparte.core.audit

/**
 * Content-part kind. Wire [key] as stored; a key this client doesn't know
 * reads back as the generic "message".
 */
enum class PartKind(val key: String) {
    APP_PROMPT("app_prompt"),
    INSTRUCTIONS("instructions"),
    MEETING_TYPE("meeting_type"),
    USER_PROMPT("user_prompt"),
    MEMORY("memory"),
    FOLDER_MEMORY("folder_memory"),
    WARNING("warning"),
    DATE("date"),
    TRANSCRIPT("transcript"),
    NOTE("note"),
    SEARCH("search"),
    QUERY("query"),
    FILE("file"),
    IMAGE("image"),
    MESSAGE("message"),
    ANSWER("answer");

    companion object {
        /**
         * Exact, case-sensitive match; any unknown or empty key reads back as MESSAGE, so renaming
         * a key turns parts already stored under it into MESSAGE.
         */
        fun of(key: String): PartKind = entries.firstOrNull { it.key == key } ?: MESSAGE
    }
}
