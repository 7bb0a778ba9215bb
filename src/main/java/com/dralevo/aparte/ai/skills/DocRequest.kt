package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmAttachment
import com.dralevo.aparte.core.storage.PageKind

/** One document-model turn: which model, what's asked, and its context. */
data class DocRequest(
    val kind: DocKind,
    val title: String,
    /** The shared draft. */
    val draft: String,
    /** The built user message. */
    val request: String,
    val limit: Int,
    /** Earlier chat turns, oldest first; [request] is the newest. */
    val history: List<DocTurn> = emptyList(),
    /** The selected skill prompts. */
    val skills: List<String> = emptyList(),
    /** What was open when this turn was asked, if known. */
    val page: PageKind? = null,
    /** What the page showed, if any. */
    val context: String? = null,
    /** Files attached to this turn. */
    val files: List<LlmAttachment> = emptyList(),
    /** Related remembered content, if any. */
    val related: String? = null,
    /** The attached files themselves. */
    val attached: List<ChatFile> = emptyList(),
    /** A one-line identity for what the request works on, if any. */
    val source: String? = null,
    /** Keep [draft] short. */
    val compact: Boolean = false,
)
