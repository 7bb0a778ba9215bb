package com.dralevo.aparte.core.storage

/** Insert payload for a new connection. */
data class NewConnection(
    val kind: String,
    val displayName: String,
    val baseUrl: String?,
    val secretRef: String,
    val enabledModels: List<StoredModel>,
    val defaultModel: String?,
    val consentAtEpochMs: Long,
    val createdAtEpochMs: Long,
)
