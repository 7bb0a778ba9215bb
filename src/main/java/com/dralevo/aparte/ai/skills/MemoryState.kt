/*
 * Holds memory text, flags and MemoryUpdate entries; bytes gives the text's UTF-8 size, recomputed
 * on each read.
 */
package com.dralevo.aparte.ai.skills

data class MemoryState(
    val text: String = "",
    val enabled: Boolean = true,
    val learning: Boolean = true,
    val updates: List<MemoryUpdate> = emptyList(),
    val loaded: Boolean = false,
) {
    val bytes: Int get() = text.encodeToByteArray().size
}
