/*
 * Holds the audit capture and retention preferences as an immutable value, with defaults plus the
 * option lists offered for retention days and storage limit.
 */
package com.dralevo.aparte.core.audit

/** All capture/retention preferences. [off] holds the categories the user muted. */
data class AuditSettings(
    val enabled: Boolean = true,
    val off: Set<AuditCategory> = emptySet(),
    val aiContent: ContentLevel = ContentLevel.FULL,
    val networkContent: ContentLevel = ContentLevel.FULL,
    val bodyLimitBytes: Int = BODY_LIMIT,
    val contentDays: Int = CONTENT_DAYS,
    val metadataDays: Int = METADATA_DAYS,
    val limitBytes: Long = LIMIT_BYTES,
    val blockUnknown: Boolean = false,
    val chatConnection: Long? = null,
    val chatModel: String? = null,
    val chatShare: ChatShare = ChatShare.ATTACHED,
) {
    /** True when capture is enabled and [category] is not muted. */
    fun records(category: AuditCategory) = enabled && category !in off

    companion object {
        /**
         * 64 * 1024 = 65,536 bytes, the default for bodyLimitBytes.
         */
        const val BODY_LIMIT = 64 * 1024
        const val CONTENT_DAYS = 30
        const val METADATA_DAYS = 365
        const val LIMIT_BYTES = 1L shl 30 // 1 GiB
        /**
         * Each default day count (30 for content, 365 for metadata) appears in its choice list.
         */
        val CONTENT_CHOICES = listOf(7, 30, 90, 365)
        val METADATA_CHOICES = listOf(90, 365, 730)
        /**
         * The choices are 256 MiB, 512 MiB, 1 GiB, 2 GiB and 5 GiB, where 5L shl 30 is five times
         * LIMIT_BYTES.
         */
        val LIMIT_CHOICES = listOf(1L shl 28, 1L shl 29, 1L shl 30, 1L shl 31, 5L shl 30)
    }
}
