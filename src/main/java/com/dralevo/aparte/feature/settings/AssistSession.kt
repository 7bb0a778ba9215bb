package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.DocKind

/**
 * An assistant session for one editor: it reads the document's current draft, applies a reply back
 * into it, and reports whether a reply may be applied.
 */
data class AssistSession(
    /** The document kind. */
    val kind: DocKind,
    /** What is being edited. */
    val title: String,
    /** The characters the revision may grow to. */
    val limit: Int,
    val draft: () -> String,
    val apply: (String) -> Unit,
    /** The reasons a reply must not be applied; empty means it is safe to write back. */
    val check: (String) -> List<String> = { emptyList() },
    /** The skill ids relevant to what is being edited; empty by default. */
    val skills: List<String> = emptyList(),
)
