/*
 * Exports the audit store to a file the user picks in a native dialog, and reopens an encrypted
 * export as a plain zip. export needs an open store. It asks for a target, then on the IO
 * dispatcher flushes pending events, builds the export, adds a readme, writes everything through
 * SealedExport and records the export as a new audit event. open decrypts a chosen file with the
 * passphrase and writes its contents to an unused zip name beside it, turning a wrong passphrase
 * or a bad format into result values and error reports. Both dialogs run on the Swing event thread
 * and resume the waiting coroutine with the chosen file, or null.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.AuditExport
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.secrets.vault.BackupFormatException
import com.dralevo.aparte.core.secrets.vault.PinCost
import com.dralevo.aparte.core.secrets.vault.SealedExport
import com.dralevo.aparte.core.secrets.vault.WrongPassphraseException
import com.dralevo.aparte.feature.audit.AuditExporter
import com.dralevo.aparte.feature.audit.ExportResult
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.time.LocalDate
import javax.swing.SwingUtilities
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Gera o arquivo de auditoria pelas janelas nativas do sistema. Sem
 * senha sai um zip, aberto em qualquer lugar para inspecionar; com
 * senha, um arquivo cifrado, ilegivel sem o Aparte.
 *
 * O arquivo traz as duas faces dos mesmos dados: o JSONL para
 * conferencia humana e o HAR para abrir no DevTools do navegador.
 * Chaves, tokens e senhas jamais aparecem em nenhuma das duas.
 */
class DesktopAuditExport(
    private val queue: AuditQueue,
    private val version: String,
    private val cost: PinCost = PinCost.DEFAULT,
    private val chooseSave: suspend (String) -> File? = Companion::saveDialog,
    private val chooseOpen: suspend () -> File? = Companion::openDialog,
    private val errors: ErrorReports = ErrorReports.shared,
) : AuditExporter {

    /**
     * A null passphrase yields a zip and a non-null one an encrypted file, and the result's
     * encrypted flag follows the same test.
     */
    override suspend fun export(passphrase: String?): ExportResult {
        // Sem auditoria aberta nao ha o que exportar: acusa travado.
        val store = queue.store.value ?: run {
            errors.report(ErrorArea.AUDIT_EXPORT, ErrorKind.LOCKED)
            return ExportResult.Failed(DesktopAuditStrings.CLOSED)
        }
        // LocalDate prints as ISO yyyy-MM-dd. The suffix is ".zip" with no passphrase and
        // ".aparteaudit" otherwise, which is the extension openDialog filters for.
        val suggested = "Aparte auditoria ${LocalDate.now()}." +
            if (passphrase == null) "zip" else "aparteaudit"
        // If the dialog is cancelled, Canceled is returned before anything is flushed or written.
        val target = chooseSave(suggested) ?: return ExportResult.Canceled

        return withContext(Dispatchers.IO) {
            // O lote pendente entra no arquivo.
            queue.flush()

            // The build runs after the flush, so the export holds every event queued up to this
            // point.
            val built = AuditExport(store, version).build()
            val files = built.files + (README to readme())

            // Only this call passes the configured cost. The reopen path writes with a null
            // passphrase and leaves the cost argument at its default.
            SealedExport.write(target, files, passphrase, cost)

            // A exportacao fica registrada na auditoria.
            queue.record(
                AuditEvent(
                    category = AuditCategory.AUDIT,
                    action = "exported",
                    summary = target.name,
                    detail = mapOf(
                        "events" to built.entries.toString(),
                        "requests" to built.requests.toString(),
                        "encrypted" to (passphrase != null).toString(),
                    ),
                ),
            )

            // entries comes from the build, so it does not count the "exported" event just
            // recorded.
            ExportResult.Saved(
                path = target.path,
                entries = built.entries,
                encrypted = passphrase != null,
            )
        }
    }

    /**
     * Only WrongPassphraseException and BackupFormatException become results. Any other failure
     * from the dialog, read or write reaches the caller.
     */
    override suspend fun open(passphrase: String): ExportResult {
        val source = chooseOpen() ?: return ExportResult.Canceled

        return withContext(Dispatchers.IO) {
            try {
                val files = SealedExport.read(source, passphrase)
                // Abre como zip comum, ao lado do original, sem
                // sobrescrever arquivo que ja exista.
                var target = File(source.parentFile, source.nameWithoutExtension + ".zip")
                target = free(target)
                // The null passphrase writes the decrypted files as an ordinary zip.
                SealedExport.write(target, files, null)
                ExportResult.Saved(target.path, encrypted = false)
            } catch (_: WrongPassphraseException) {
                errors.report(ErrorArea.AUDIT_EXPORT, ErrorKind.WRONG_PASSWORD)
                ExportResult.WrongPassphrase
            } catch (_: BackupFormatException) {
                errors.report(ErrorArea.AUDIT_EXPORT, ErrorKind.NOT_A_FILE)
                ExportResult.Failed(DesktopAuditStrings.NOT_AN_EXPORT)
            }
        }
    }

    /**
     * free returns the file unchanged when it is absent. Otherwise it tries "name 2.ext", "name
     * 3.ext" and so on, with no upper bound, and returns the first name that does not exist.
     */
    private fun free(file: File): File {
        if (!file.exists()) return file
        var number = 2
        while (true) {
            val candidate = File(
                file.parentFile,
                "${file.nameWithoutExtension} $number.${file.extension}",
            )
            if (!candidate.exists()) return candidate
            number++
        }
    }

    /**
     * trimIndent strips the shared leading indentation and the first and last blank lines, so the
     * newline is added back to end the text.
     */
    private fun readme(): String = """
        Aparte $version
        audit.jsonl: one line per audit entry, with the AI sends, the network requests and their bodies.
        audit.har: the network requests in HAR 1.2, for the browser's developer tools.
        Keys, tokens and passwords were never stored; the data Aparte hid from the AI shows as placeholders.
        """.trimIndent() + "\n"

    companion object {
        /** Nome do arquivo de leia-me gravado junto da exportacao. */
        const val README = "LEIA-ME.txt"

        /**
         * invokeLater moves the work to the event thread. Showing the modal FileDialog blocks
         * there until it closes. A cancelled dialog leaves directory or file null, and the
         * coroutine then resumes with null.
         */
        private suspend fun saveDialog(name: String): File? =
            suspendCancellableCoroutine { continuation ->
                SwingUtilities.invokeLater {
                    val dialog = FileDialog(null as Frame?, DesktopAuditStrings.EXPORT_TITLE, FileDialog.SAVE)
                    dialog.file = name
                    dialog.isVisible = true
                    val directory = dialog.directory
                    val file = dialog.file
                    dialog.dispose()
                    continuation.resume(if (directory != null && file != null) File(directory, file) else null)
                }
            }

        private suspend fun openDialog(): File? = suspendCancellableCoroutine { continuation ->
            SwingUtilities.invokeLater {
                val dialog = FileDialog(null as Frame?, DesktopAuditStrings.OPEN_TITLE, FileDialog.LOAD)
                // The filter only narrows what the dialog lists. A file of another kind that still
                // reaches open is reported as NOT_AN_EXPORT through BackupFormatException.
                dialog.filenameFilter = FilenameFilter { _, name -> name.endsWith(".aparteaudit") }
                dialog.isVisible = true
                val directory = dialog.directory
                val file = dialog.file
                dialog.dispose()
                continuation.resume(if (directory != null && file != null) File(directory, file) else null)
            }
        }
    }
}
