package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.CustomKind

/**
 * In-memory custom-definition edit state. [dirty] is computed from text vs [original].
 */
data class CustomEditor(
    val kind: CustomKind,
    val originalId: String?,
    val name: String?,
    val text: String,
    val builtIn: Boolean = false,
    val problems: List<String> = emptyList(),
    val original: String = text,
) {
    /**
     * copy(text = ...) keeps original, so edits show as dirty; typing the original back clears it.
     */
    val dirty get() = text != original
}
