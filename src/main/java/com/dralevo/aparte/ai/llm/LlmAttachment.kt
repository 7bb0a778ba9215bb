package com.dralevo.aparte.ai.llm

/**
 * A file carried into a chat call; [base64] holds the file bytes encoded as base64.
 */
data class LlmAttachment(
    val name: String,
    val kind: AttachmentKind,
    val mediaType: String,
    val base64: String,
)
