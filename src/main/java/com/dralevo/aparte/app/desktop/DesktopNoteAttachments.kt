/*
 * Copies or seals note attachments into a per-page attachments folder, found from the page's uid,
 * and later checks, opens, copies, measures and reads them by name. Each entry point first looks
 * up the page in the repository. A missing page yields an empty list, null, or no action. File
 * checks, copies and reads run on the io dispatcher. open and copy launch in the given scope and
 * return at once. When DiskPageFiles has a seal, stored files are written through it and read back
 * through it or through OpenedCopies.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.feature.notes.NoteAttachments
import com.dralevo.aparte.ui.designsystem.copyFiles
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Adjuntos de una nota en el escritorio: se copian (o se sellan) en la
 * carpeta de adjuntos de la página. Los nombres se sanean y las colisiones
 * se resuelven con un sufijo numerado.
 */
class DesktopNoteAttachments(
    private val pages: PageRepository,
    internal val files: DiskPageFiles,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val choose: suspend () -> List<File> = Companion::chooseFiles,
    private val reveal: (File) -> Unit = Companion::openFile,
    private val clip: (File) -> Unit = Companion::clipFile,
    private val errors: ErrorReports = ErrorReports.shared,
) : NoteAttachments {
    override suspend fun pick(pageId: Long): List<String> {
        // The page is checked before the dialog, so no dialog is shown for an unknown page.
        pages.page(pageId) ?: return emptyList()
        val chosen = choose().map(File::getAbsolutePath)
        return add(pageId, chosen)
    }

    override suspend fun add(pageId: Long, paths: List<String>): List<String> {
        val uid = pages.page(pageId)?.uid ?: return emptyList()
        return withContext(io) {
            // Paths that do not name an existing regular file are dropped. If none remain, no
            // folder is created.
            val sources = paths.map(::File).filter(File::isFile)
            if (sources.isEmpty()) return@withContext emptyList()
            val dir = files.attachments(uid).also { it.mkdirs() }
            sources.map { source ->
                val name = safeName(source.name)
                // Each copy is written before the next name is chosen, so two sources with the
                // same name in one batch get distinct names, such as "a.txt" and "a (2).txt".
                val target = free(dir, name)
                val seal = files.seal
                if (seal == null) source.copyTo(target) else seal.sealFile(source, target)
                // The result lists the stored names in input order, and these may differ from the
                // source names.
                target.name
            }
        }
    }

    override fun open(
        pageId: Long,
        name: String,
    ) {
        scope.launch {
            val uid = pages.page(pageId)?.uid ?: return@launch
            val file = File(files.attachments(uid), name)
            // A name with a path separator has a different last component, for example File(dir,
            // "x/y").name is "y", so such names are rejected.
            if (file.name != name || !file.isFile) return@launch
            val seal = files.seal
            if (seal == null) {
                reveal(file)
                return@launch
            }
            // El adjunto sellado se abre a través de una copia descifrada.
            val opened = withContext(io) { OpenedCopies.copy(seal, file) }
            reveal(opened)
        }
    }

    override fun copy(
        pageId: Long,
        name: String,
    ) {
        scope.launch {
            localFile(pageId, name)?.let(clip)
        }
    }

    override suspend fun size(
        pageId: Long,
        name: String,
    ): Long? = attached(pageId, name)?.let { file -> withContext(io) { files.seal?.length(file) ?: file.length() } }

    override suspend fun bytes(
        pageId: Long,
        name: String,
    ): ByteArray? {
        val file = attached(pageId, name) ?: return null
        // Un adjunto ilegible se reporta como dañado y no se devuelve.
        return withContext(io) {
            runCatching { files.seal?.readBytes(file) ?: file.readBytes() }
                .onFailure { errors.report(ErrorArea.FILE_READ, ErrorKind.DAMAGED) }
                .getOrNull()
        }
    }

    /**
     * Ruta en claro del adjunto. Sobre una caja sellada se da una copia
     * descifrada, como para abrirlo.
     */
    suspend fun localFile(
        pageId: Long,
        name: String,
    ): File? {
        val file = attached(pageId, name) ?: return null
        val seal = files.seal ?: return file
        // If making the copy fails, the result is null instead of an exception.
        return withContext(io) { runCatching { OpenedCopies.copy(seal, file) }.getOrNull() }
    }

    /**
     * Adjunto verificado: el nombre no escapa de la carpeta de adjuntos y el
     * archivo existe. Decide sin leerlo.
     */
    private suspend fun attached(
        pageId: Long,
        name: String,
    ): File? {
        val uid = pages.page(pageId)?.uid ?: return null
        val file = File(files.attachments(uid), name)
        // Same check as in open: the name must be a single path component.
        if (file.name != name) return null
        if (!withContext(io) { file.isFile }) return null
        return file
    }

    companion object {
        /**
         * A getter, so the localized text is looked up on each access.
         */
        val TITLE: String get() = localized("Anexar à nota", "Attach to Note")

        /**
         * Matches square brackets, pipe, hash, caret, both slashes, colon and control characters
         * U+0000 to U+001F.
         */
        private val UNSAFE = Regex("""[\[\]|#^/\\:\u0000-\u001F]""")

        /**
         * Example: "../a:b.txt" becomes "..-a-b.txt" after replacement, then "-a-b.txt" once the
         * leading dots are trimmed. A name that ends up empty, such as "...", gets the localized
         * fallback.
         */
        fun safeName(name: String): String {
            val cleaned =
                name
                    .replace(UNSAFE, "-")
                    .trim()
                    .trimStart('.')
            return cleaned.ifEmpty { localized("Arquivo", "File") }
        }

        fun free(
            folder: File,
            name: String,
        ): File {
            // A dot at index 0 does not count as an extension, so ".env" gives ".env (2)" rather
            // than " (2).env".
            val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
            val stem = name.substring(0, dot)
            val ext = name.substring(dot)
            // The sequence is unbounded and stops at the first name that does not exist. If
            // "r.pdf" and "r (2).pdf" exist, the result is "r (3).pdf".
            return generateSequence(1) { it + 1 }
                .map { File(folder, if (it == 1) name else "$stem ($it)$ext") }
                .first { !it.exists() }
        }

        private suspend fun chooseFiles(): List<File> =
            suspendCancellableCoroutine { cont ->
                SwingUtilities.invokeLater {
                    val dialog =
                        FileDialog(null as Frame?, TITLE, FileDialog.LOAD).apply {
                            isMultipleMode = true
                        }
                    dialog.isVisible = true
                    // Null from files becomes an empty list.
                    val picked = dialog.files?.toList() ?: emptyList()
                    dialog.dispose()
                    cont.resume(picked)
                }
            }

        private fun openFile(file: File) {
            // Failures to open, such as having no desktop support, are ignored.
            runCatching { java.awt.Desktop.getDesktop().open(file) }
        }

        private fun clipFile(file: File) {
            copyFiles(listOf(file.absolutePath))
        }
    }
}
