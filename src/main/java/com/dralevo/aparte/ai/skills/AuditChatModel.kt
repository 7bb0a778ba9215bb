package com.dralevo.aparte.ai.skills

/**
 * A model the audit chat can use, named by label.
 */
data class AuditChatModel(
    val label: String,
    /** True for models that run on this Mac. */
    val local: Boolean,
)
