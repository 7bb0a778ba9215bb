package com.dralevo.aparte.ai.llm

/** One account plus a model served through it, and how big its context window is. */
data class ModelTarget(
    val connection: ProviderConnection,
    val model: String,
    val displayName: String = model,
    val contextTokens: Int = DEFAULT_CONTEXT_TOKENS,
) {
    /**
     * 128,000 is assumed for any target built without contextTokens, whatever the model.
     */
    companion object {
        /** Context window size used when the real size is not given. */
        const val DEFAULT_CONTEXT_TOKENS = 128_000
    }
}
