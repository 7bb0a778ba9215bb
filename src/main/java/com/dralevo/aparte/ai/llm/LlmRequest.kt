package com.dralevo.aparte.ai.llm

/** One request to a provider. */
data class LlmRequest(
    val model: String,
    val system: String,
    val messages: List<LlmMessage>,
    val maxOutputTokens: Int,
    val output: OutputSpec = OutputSpec.Markdown,
    val effort: Effort? = null,
) {
    /** Total text length this request sends: the system prompt plus every part's text. */
    val charsSent: Int get() = system.length + messages.sumOf { m -> m.parts.sumOf { it.text.length } }

    /** The attachments of all message parts. */
    val attachments: List<LlmAttachment>
        get() = messages.flatMap { m -> m.parts.mapNotNull { it.attachment } }
}
