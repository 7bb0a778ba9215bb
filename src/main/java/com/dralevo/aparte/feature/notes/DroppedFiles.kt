package com.dralevo.aparte.feature.notes

/**
 * Files dropped at a place in the note, with the Markdown ones among them listed apart.
 */
data class DroppedFiles(
    val files: List<String>,
    val markdown: List<String>,
    val place: NotePlace,
) {
    /** The dropped files that are not in [markdown]. */
    val others: List<String> get() = files - markdown.toSet()
}
