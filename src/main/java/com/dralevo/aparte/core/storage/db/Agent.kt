/*
 * Holds one agent record as immutable values, where command, connection_id, model and uid may be
 * null and every other field must be present.
 */
package com.dralevo.aparte.core.storage.db

data class Agent(
    val id: Long,
    val name: String,
    val description: String,
    val instructions: String,
    val command: String?,
    val connection_id: Long?,
    val model: String?,
    val scope: String,
    val max_output_tokens: Long,
    val enabled: Long,
    val version: Long,
    val created_at: Long,
    val updated_at: Long,
    val trigger_text: String,
    val automatic: Long,
    val uid: String?,
)
