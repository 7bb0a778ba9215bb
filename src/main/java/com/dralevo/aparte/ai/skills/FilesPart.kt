package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.ContentPart

/** Files as content parts, with an optional notice and their counts. */
data class FilesPart(
    val parts: List<ContentPart> = emptyList(),
    val notice: String? = null,
    val count: Int = 0,
    val images: Int = 0,
) {
    /**
     * This looks only at parts, so a notice with no parts still counts as empty.
     */
    val empty: Boolean get() = parts.isEmpty()
}
