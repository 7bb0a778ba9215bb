package com.dralevo.aparte.ai.llm

/**
 * One piece of the user message: its [text], whether it may be cached, and an optional file
 * ([LlmAttachment]) carried alongside it.
 */
data class ContentPart(
    val text: String,
    val cacheable: Boolean = false,
    val attachment: LlmAttachment? = null,
    /** What sort of content this part holds, if known. */
    val kind: String? = null,
    /** Where this part came from, if known. */
    val origin: String? = null,
)
