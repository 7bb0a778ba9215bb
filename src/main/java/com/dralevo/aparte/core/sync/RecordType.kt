package com.dralevo.aparte.core.sync

/** A cloud record's type: [cloud] is the name the cloud stores, [priority] the type's
 *  ordering rank. */
enum class RecordType(val cloud: String, val priority: Int) {
    /**
     * Priority follows declaration order, 0 through 11.
     */
    GROUP("Group", 0),
    AGENT("Agent", 1),
    MEETING("Meeting", 2),
    TRANSCRIPT("Transcript", 3),
    NOTE("Note", 4),
    MESSAGE("Message", 5),
    SKILL_FILE("SkillFile", 6),
    TYPE_FILE("TypeFile", 7),
    MEMORY("Memory", 8),
    TEMPLATE_FILE("TemplateFile", 9),
    PAGE("Page", 10),
    ATTACHMENT("Attachment", 11);

    companion object {
        /** The record type for a cloud class name, or null when none matches. */
        fun of(cloud: String): RecordType? = entries.firstOrNull { it.cloud == cloud }
    }
}
