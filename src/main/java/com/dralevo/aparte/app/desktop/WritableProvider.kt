/*
 * Decorates an LLM provider with a read-only gate that is checked against the shared writable flag
 * each time a stream is requested.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.llm.LlmError
import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmModel
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ProviderConnection
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.feature.subscription.ReadOnlyStrings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf

// Wraps a provider so that streaming is rejected while [writable] is false;
// the kind and model listing always pass through.
internal class WritableProvider(
    private val provider: LlmProvider,
    private val writable: StateFlow<Boolean>,
) : LlmProvider {
    override val kind: ProviderKind
        get() = provider.kind

    override suspend fun models(connection: ProviderConnection): List<LlmModel> =
        provider.models(connection)

    /**
     * The flag is read once, when stream is called, not when the flow is collected, so a flow
     * obtained while writable still streams even if the flag later turns false.
     */
    override fun stream(connection: ProviderConnection, request: LlmRequest): Flow<LlmEvent> =
        if (writable.value) {
            provider.stream(connection, request)
        } else {
            // Rejection arrives as a one-event flow holding Failed, not as a thrown exception, so
            // collectors handle it like a provider error.
            flowOf(
                LlmEvent.Failed(LlmError.Rejected(ReadOnlyStrings.ASSISTANT_TITLE)),
            )
        }
}
