package com.dralevo.aparte.ai.llm

/** A configured provider connection. */
data class ProviderConnection(
    val id: Long,
    val kind: ProviderKind,
    val displayName: String,
    val baseUrl: String?,
    val credential: Credential,
    /** Enabled model ids. Empty = nothing turned on yet. */
    val enabledModels: List<String> = emptyList(),
    /** The model requests run against by default; null = none chosen. */
    val defaultModel: String? = null,
    /** When the user gave consent; null = never accepted. */
    val consentAtEpochMs: Long? = null,
) {
    /**
     * Any stored timestamp counts as consent, including zero; only null means not accepted.
     */
    val accepted: Boolean get() = consentAtEpochMs != null
}
