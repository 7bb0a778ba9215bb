/*
 * Gives the desktop app access to local files. Files picked in a native dialog are filtered to
 * regular files and returned as absolute paths, and later size and byte requests look those paths
 * up again on the IO dispatcher. The dispatcher, the chooser and the error sink are constructor
 * parameters, so each can be swapped out. A failed read is reported to ErrorReports and returned
 * as null instead of being thrown.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.LocalFiles
import com.dralevo.aparte.core.documents.mac.AppleDocReader
import com.dralevo.aparte.core.documents.mac.AppleImageOcr
import com.dralevo.aparte.core.documents.pdf.PdfBoxReader
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class DesktopLocalFiles(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val choose: suspend () -> List<File> = ::chooseFiles,
    private val errors: ErrorReports = ErrorReports.shared,
) : LocalFiles {

    /**
     * Entries for which isFile is false, such as directories, are dropped before the paths are
     * returned.
     */
    override suspend fun pick(): List<String> = withContext(io) { choose().filter(File::isFile).map(File::getAbsolutePath) }

    /**
     * Returns null when the path is not an existing regular file, so callers can tell a missing
     * file from one that is empty.
     */
    override suspend fun size(path: String): Long? = withContext(io) { file(path)?.length() }

    override suspend fun bytes(path: String): ByteArray? = withContext(io) { read(path) }

    override fun name(path: String): String = File(path).name

    private fun file(path: String): File? = File(path).takeIf(File::isFile)

    /**
     * The file is checked again at read time, because the path may have changed since it was
     * picked.
     */
    private fun read(path: String): ByteArray? {
        val file = file(path) ?: return null
        return runCatching { file.readBytes() }
            .onFailure { errors.report(ErrorArea.FILE_READ, ErrorKind.UNEXPECTED) }
            .getOrNull()
    }

    companion object {
        val TITLE: String get() = localized("Anexar ao pedido", "Attach to the Request")

        fun reader(): FileReader = FileReader(
            PdfBoxReader(),
            AppleImageOcr(),
            AppleDocReader(),
            Dispatchers.Default,
        )

        // Opens the native multi-select file dialog on the Swing event thread.
        private suspend fun chooseFiles(): List<File> = suspendCancellableCoroutine { continuation ->
            SwingUtilities.invokeLater {
                // A null Frame gives the dialog no owner window.
                val dialog = FileDialog(null as Frame?, TITLE, FileDialog.LOAD).apply {
                    isMultipleMode = true
                }
                // FileDialog is modal, so this call blocks the event thread until the user closes
                // the dialog.
                dialog.isVisible = true
                // orEmpty turns a null array into an empty list, so the coroutine still resumes
                // with a list.
                val files = dialog.files?.toList().orEmpty()
                dialog.dispose()
                continuation.resume(files)
            }
        }
    }
}
