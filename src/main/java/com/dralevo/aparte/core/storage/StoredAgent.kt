/*
 * Holds one stored agent record, with its id, enabled flag, version and timestamps, and derives
 * from it an AgentDraft holding the rest of its fields.
 */
package com.dralevo.aparte.core.storage

data class StoredAgent(
    val id: Long,
    val name: String,
    val description: String,
    val instructions: String,
    val command: String?,
    val connectionId: Long?,
    val model: String?,
    val scope: AgentScope,
    val maxOutputTokens: Int,
    val enabled: Boolean,
    val version: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val trigger: String = "",
    val automatic: Boolean = false,
) {
    /**
     * Built anew on each read; id, enabled, version, createdAt and updatedAt are not copied into
     * the draft.
     */
    val draft: AgentDraft
        get() = AgentDraft(
            name = name,
            description = description,
            instructions = instructions,
            command = command,
            connectionId = connectionId,
            model = model,
            scope = scope,
            maxOutputTokens = maxOutputTokens,
            trigger = trigger,
            automatic = automatic,
        )
}
