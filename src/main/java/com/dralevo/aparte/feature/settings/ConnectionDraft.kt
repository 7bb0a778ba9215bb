package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.llm.LlmModel
import com.dralevo.aparte.ai.llm.ProviderKind

/**
 * The connect sheet's state. [key] and [baseUrl] are what the user may edit;
 * [models] + [error] are what testing found; [saving] marks a save in progress.
 */
data class ConnectionDraft(
    val slot: ProviderSlot,
    val key: String = "",
    val baseUrl: String = "",
    val testing: Boolean = false,
    val models: List<LlmModel> = emptyList(),
    val error: String? = null,
    val saving: Boolean = false,
) {
    val kind: ProviderKind get() = slot.kind

    /**
     * What this connection must talk to. Only a custom slot with a
     * non-empty base URL has one.
     */
    val url: String? get() = baseUrl.trim().trimEnd('/').takeIf { slot.custom && it.isNotEmpty() }

    val tested: Boolean get() = models.isNotEmpty()
    val custom: Boolean get() = !kind.official(url)
    val validUrl: Boolean get() = url.let { it == null || it.startsWith("http://") || it.startsWith("https://") }
    /**
     * Custom slots need a URL, others a non-blank key; never while a test runs.
     */
    val canTest: Boolean get() = !testing && (if (slot.custom) url != null else key.isNotBlank())
    val name: String get() = if (custom) (url ?: "").substringAfter("://").substringBefore('/') else kind.label
}
