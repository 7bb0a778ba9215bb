package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmAttachment
import com.dralevo.aparte.core.documents.FileKind
import com.dralevo.aparte.core.documents.FileText

/**
 * Um arquivo anexo à conversa.
 */
data class ChatFile(
    val name: String,
    val kind: FileKind,
    val text: String,
    /** Tamanho; por padrão, o do texto. */
    val size: Long = text.length.toLong(),
    /** Páginas totais. */
    val pages: Int? = null,
    /** Páginas efetivamente lidas. */
    val readPages: Int? = null,
    val ocrPages: Int = 0,
    val hidden: Int = 0,
    val cut: Boolean = false,
    /** Envia a imagem junto? */
    val sendImage: Boolean = false,
    val image: LlmAttachment? = null,
    val id: Long = 0,
    /** Mensagem a que o arquivo pertence. */
    val messageId: Long? = null,
) {
    /**
     * of passes file.size, so the text-length default for size applies only to direct
     * construction. sendImage is true exactly when an image is given.
     */
    companion object {
        /** Monta um [ChatFile] a partir de [FileText]; só envia imagem quando há uma. */
        fun of(file: FileText, image: LlmAttachment? = null) = ChatFile(
            file.name, file.kind, file.text, file.size, file.pages,
            file.readPages, file.ocrPages, file.hidden, file.cut,
            sendImage = image != null, image = image,
        )
    }
}
