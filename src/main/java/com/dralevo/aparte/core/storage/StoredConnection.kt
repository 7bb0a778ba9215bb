/*
 * Immutable saved-connection record; its base URL, default model and consent time may each be
 * null.
 */
package com.dralevo.aparte.core.storage

public data class StoredConnection(
    val id: Long,
    val kind: String,
    val displayName: String,
    val baseUrl: String?,
    val secretRef: String,
    val enabledModels: List<StoredModel>,
    val defaultModel: String?,
    val consentAtEpochMs: Long?,
)
