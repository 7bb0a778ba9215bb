/*
 * Two outcomes of one folder-memory update: a replacement memory with summary and change line, or
 * none.
 */
package com.dralevo.aparte.ai.skills

/** What the folder-keeper decided. */
internal sealed interface FolderAnswer {
    data class Changed(val memory: String, val summary: String, val change: String) : FolderAnswer
    data object Unchanged : FolderAnswer
}
