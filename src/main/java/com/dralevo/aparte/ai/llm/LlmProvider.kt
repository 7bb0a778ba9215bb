package com.dralevo.aparte.ai.llm

import kotlinx.coroutines.flow.Flow

/**
 * The provider abstraction. One adapter per [kind]; [stream] emits a flow of [LlmEvent]s.
 */
interface LlmProvider {
    /**
     * The one provider kind this adapter implements; no two adapters should share it.
     */
    val kind: ProviderKind

    /** Streams one completion. */
    fun stream(connection: ProviderConnection, request: LlmRequest): Flow<LlmEvent>

    /** Lists the models this connection can call. */
    suspend fun models(connection: ProviderConnection): List<LlmModel>
}
