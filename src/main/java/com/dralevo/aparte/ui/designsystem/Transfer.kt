package com.dralevo.aparte.ui.designsystem

/**
 * Transferred content: file paths and/or text.
 */
data class Transfer(
    val files: List<String> = emptyList(),
    val text: String? = null,
) {
    /**
     * A blank string counts as no text, the same as null.
     */
    val empty: Boolean get() = files.isEmpty() && text.isNullOrEmpty()
}
