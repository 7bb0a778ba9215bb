package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.Credential
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderConnection
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.storage.StoredConnection

/** Picks the requested model, falling back to the first enabled one. */
fun StoredConnection.target(modelId: String? = defaultModel): ModelTarget? =
    (enabledModels.find { it.id == modelId } ?: enabledModels.firstOrNull())
        ?.let { ModelTarget(toProvider(), it.id, it.displayName, it.contextTokens) }

/**
 * ProviderKind.valueOf throws IllegalArgumentException when the stored kind matches no constant
 * name exactly. A blank secretRef becomes Credential.None; any other value is wrapped as an API
 * key.
 */
fun StoredConnection.toProvider(): ProviderConnection = ProviderConnection(
    id,
    ProviderKind.valueOf(kind),
    displayName,
    baseUrl,
    if (secretRef.isBlank()) Credential.None else Credential.ApiKey(SecretRef(secretRef)),
    enabledModels.map { it.id },
    defaultModel,
    consentAtEpochMs,
)
