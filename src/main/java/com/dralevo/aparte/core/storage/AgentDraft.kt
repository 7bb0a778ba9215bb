package com.dralevo.aparte.core.storage

/** User-editable agent fields. */
data class AgentDraft(
    val name: String,
    val description: String,
    val instructions: String,
    val command: String?,
    /** Which connected provider, or null. */
    val connectionId: Long? = null,
    /** Which model of that connection, or null. */
    val model: String? = null,
    val scope: AgentScope = AgentScope.RECENT,
    val maxOutputTokens: Int = DEFAULT_MAX_OUTPUT_TOKENS,
    /** The command keyword that fires it; empty by default. */
    val trigger: String = "",
    /** Whether it runs automatically; off by default. */
    val automatic: Boolean = false,
) {
    companion object {
        /**
         * Output token cap used when a draft does not set maxOutputTokens itself.
         */
        const val DEFAULT_MAX_OUTPUT_TOKENS = 4000
    }
}
