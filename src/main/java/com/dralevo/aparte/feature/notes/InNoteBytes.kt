package com.dralevo.aparte.feature.notes

/** Read one attachment's bytes for a page from [NoteAttachments]. */
internal suspend fun NoteAssistant.InNote.readBytes(pageId: Long, path: String): ByteArray? = store.bytes(pageId, path)
