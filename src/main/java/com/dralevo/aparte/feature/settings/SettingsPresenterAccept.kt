package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.llm.ModelPrices
import com.dralevo.aparte.core.storage.NewConnection
import com.dralevo.aparte.core.storage.StoredModel
import kotlinx.coroutines.flow.update

/**
 * Persists the draft as a new connection. The draft needs at least one model, or models.first()
 * throws.
 */
private suspend fun SettingsPresenter.accept(draft: ConnectionDraft, ref: String?) {
        val models = draft.models.map { StoredModel(it.id, it.displayName, it.contextTokens) }
        // One timestamp serves both fields, so a new connection starts with created equal to
        // updated.
        val now = clock.epochMillis()
        connections.add(
            NewConnection(
                kind = draft.kind.name,
                name = draft.name,
                baseUrl = draft.url,
                secretRef = ref.orEmpty(),
                models = models,
                // Cheapest known model first, then the kind's default, then whatever comes first.
                defaultModelId = ModelPrices.cheapest(models.map(StoredModel::id))
                    ?: models.firstOrNull { it.id == draft.kind.defaultModel }?.id
                    ?: models.first().id,
                createdAtEpochMs = now,
                updatedAtEpochMs = now,
            ),
        )
        // Clears the draft only after add returns; if add throws, the draft stays open.
        pending = null
        _state.update { it.copy(draft = null) }
    }
