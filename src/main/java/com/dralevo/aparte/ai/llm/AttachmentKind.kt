package com.dralevo.aparte.ai.llm

/** The type of file carried by an [LlmAttachment]. */
enum class AttachmentKind { IMAGE, PDF }
