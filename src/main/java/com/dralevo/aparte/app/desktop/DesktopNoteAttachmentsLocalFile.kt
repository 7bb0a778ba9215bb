package com.dralevo.aparte.app.desktop

import java.io.File

/** Resolve the local file of this note's attachment `name`. */
internal class DesktopNoteAttachmentsLocalFile(private val noteAttachments: DesktopNoteAttachments) {
    /**
     * Null comes straight from localFile; no fallback lookup is tried here.
     */
    suspend operator fun invoke(noteId: Long, name: String): File? =
        noteAttachments.localFile(noteId, name)
}
