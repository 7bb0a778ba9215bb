/*
 * Fetches a page attachment's bytes and returns them Base64-encoded, or null if the store has
 * none.
 */
package com.dralevo.aparte.feature.notes

import kotlin.io.encoding.Base64

internal class NoteAssistantImageEncoder(
    private val store: NoteAttachments,
    private val pageId: Long,
    private val name: String,
) {
    suspend fun run(): String? =
        store.bytes(pageId, name)?.let { Base64.encode(it) }
}
