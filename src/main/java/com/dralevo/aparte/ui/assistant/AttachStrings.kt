/*
 * Supplies the chat attachment texts in Portuguese and English, each resolved through localized at
 * the moment it is read. Constant labels are getters, so a language switch shows on their next
 * read; the functions build messages that depend on a count, a file name, a read result or a
 * problem. ready turns a read file's flags into a short status, and problem gives one message per
 * FileProblem, with a PDF wording for missing text.
 */
package com.dralevo.aparte.ui.assistant

import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.documents.FileKind
import com.dralevo.aparte.core.documents.FileProblem

/** Attachment copy of the chats; getters, so each read follows the active language. */
object AttachStrings {
    val ATTACH get() = localized("Anexar arquivo", "Attach File")
    val ATTACH_HELP get() = localized("Anexe PDF, Word, texto ou imagem", "Attach a PDF, Word, text or image file")
    val DROP get() = localized("Solte para anexar", "Drop to attach")
    val READING get() = localized("Lendo…", "Reading…")
    val SEND_IMAGE get() = localized("Enviar imagem à IA", "Send Image to AI")
    val SEND_IMAGE_HELP get() = localized(
        "Envia a própria imagem ao modelo, não só o texto lido nela",
        "Sends the picture itself to the model, not only the text read from it",
    )

    /**
     * The file name is inserted unchanged into both languages.
     */
    fun remove(name: String) = localized("Remover $name", "Remove $name")

    /** The message sent when files go without a typed question. */
    fun request(count: Int) = if (count == 1) localized("Leia o arquivo anexo.", "Read the attached file.")
    else localized("Leia os $count arquivos anexos.", "Read the $count attached files.")

    /** The message that records files handed over with a planned request. */
    fun shared(count: Int) = if (count == 1) localized("1 arquivo compartilhado", "1 file shared")
    else localized("$count arquivos compartilhados", "$count files shared")

    /** The status line of a file that was read. */
    fun ready(file: PendingFile): String {
        // A file that has no read result yet still reads as Ready.
        val read = file.file ?: return localized("Pronto", "Ready")
        // The order decides the status: an empty image wins over partial-read flags, and either
        // partial flag wins over a page count, so cut false, readPages 3 and pages 10 give Partly
        // read, not 10 pages.
        return when {
            read.empty -> localized("Imagem, sem texto", "Image, no text")
            read.cut || read.readPages != null -> localized("Lido em parte", "Partly read")
            // A page count shows only for a file read in full.
            read.pages != null -> localized("${read.pages} pág.", "${read.pages} pages")
            else -> localized("Pronto", "Ready")
        }
    }

    /** Why a file can't be used. */
    fun problem(problem: FileProblem, kind: FileKind?): String = when (problem) {
        // As a when expression over the enum, every FileProblem needs a branch here, so a new
        // problem will not compile without its text.
        FileProblem.UNSUPPORTED -> localized("Tipo de arquivo não aceito", "File type not supported")
        FileProblem.NOT_HERE -> localized("Arquivo não encontrado", "File not found")
        FileProblem.TOO_BIG -> localized("Grande demais (máx. 20 MB)", "Too large (20 MB max)")
        FileProblem.TOO_MANY -> localized("Arquivos demais", "Too many files")
        FileProblem.EMPTY -> localized("Arquivo vazio", "Empty file")
        // kind matters only in this branch; a null or non-PDF kind gets the plain No text.
        FileProblem.NO_TEXT -> if (kind == FileKind.PDF) localized("PDF sem texto", "PDF has no text")
        else localized("Sem texto", "No text")
        FileProblem.LOCKED -> localized("Protegido por senha", "Password protected")
        FileProblem.DAMAGED -> localized("Arquivo danificado", "Damaged file")
        FileProblem.UNREADABLE -> localized("Não foi possível ler", "Couldn't read")
    }
}
