/*
 * Returns a page attachment's raw bytes straight from the store, passing null through.
 */
package com.dralevo.aparte.feature.notes

internal class NoteAssistantOlderBytes(
    private val store: NoteAttachments,
    private val pageId: Long,
    private val name: String,
) {
    suspend fun run(): ByteArray? = store.bytes(pageId, name)
}
