/*
 * Immutable row of seven fields, where only title may be null and equality compares every field.
 */
package com.dralevo.aparte.core.storage.db

data class Others (
    val meeting_id: kotlin.Long,
    val role: kotlin.String,
    val competencies: kotlin.String,
    val questions: kotlin.String,
    val updated_at: kotlin.Long,
    val title: kotlin.String?,
    val started_at: kotlin.Long,
)
