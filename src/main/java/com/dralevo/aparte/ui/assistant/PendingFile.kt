package com.dralevo.aparte.ui.assistant

import com.dralevo.aparte.core.documents.FileKind
import com.dralevo.aparte.core.documents.FileProblem
import com.dralevo.aparte.core.documents.FileText

/** One file on the chat bar, not sent yet: [file] once it is read, [problem] when it failed. */
data class PendingFile(
    val key: Int,
    val name: String,
    val kind: FileKind?,
    val status: AttachStatus,
    val file: FileText? = null,
    val problem: FileProblem? = null,
    /** The image bytes were kept, so the picture itself can go to the model. */
    val canSendImage: Boolean = false,
    val sendImage: Boolean = false,
) {
    /** Read, and carrying something to send: its text, or its picture when that is chosen. */
    val useful: Boolean get() = status == AttachStatus.READY && file != null && (!file.empty || sendImage)
}
