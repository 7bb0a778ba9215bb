/*
 * Exports the app's data to a passphrase-protected archive and stages a restore from one. Export
 * asks the save chooser for a target, then, on the io dispatcher, copies the database to a
 * temporary snapshot, gathers the files under each DataRestore folder and passes them all to
 * BackupFile. Restore hands the chosen path to DataRestore and maps each known exception to its
 * own BackupResult and error kind. The default choosers suspend the caller until the user closes
 * an AWT file dialog opened on the Swing event thread.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.common.AppDirectories
import com.dralevo.aparte.core.secrets.BackupResult
import com.dralevo.aparte.core.secrets.DeviceKeys
import com.dralevo.aparte.core.secrets.EncryptedBackup
import com.dralevo.aparte.core.secrets.vault.BackupFile
import com.dralevo.aparte.core.secrets.vault.BackupFormatException
import com.dralevo.aparte.core.secrets.vault.PinCost
import com.dralevo.aparte.core.secrets.vault.SealedFileException
import com.dralevo.aparte.core.secrets.vault.WrongPassphraseException
import com.dralevo.aparte.core.storage.EncryptedDatabase
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.LocalDate
import javax.swing.SwingUtilities
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Writes the app's data to an encrypted `.aparte` archive chosen by the user, and stages a
 * restore from such an archive.
 */
class DesktopBackup(
    private val directories: AppDirectories,
    private val protection: DataProtection,
    private val keys: DeviceKeys,
    private val onQuit: () -> Unit,
    private val chooseSave: suspend (name: String) -> File? = Companion::saveDialog,
    private val chooseOpen: suspend () -> File? = Companion::openDialog,
    private val cost: PinCost = PinCost.DEFAULT,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val today: () -> LocalDate = { LocalDate.now() },
    private val errors: ErrorReports = ErrorReports.shared,
) : EncryptedBackup {

    override suspend fun export(passphrase: String): BackupResult {
        // The suggested name carries the date from today(). A null from the chooser means the user
        // canceled, so no file work starts.
        val chosen = chooseSave("Aparte ${today()}.aparte")
            ?: return BackupResult.Canceled
        // The suffix is added only when it is missing, so "notes" becomes "notes.aparte" while
        // "notes.aparte" is kept as is.
        val file = if (chosen.name.endsWith(".aparte")) chosen else File("${chosen.path}.aparte")

        return withContext(io) {
            // The finally block deletes this path whether or not the write succeeded, even when no
            // snapshot was ever made.
            val snapshot = File(directories.data, ".backup-${System.nanoTime()}.db")
            try {
                val entries = mutableMapOf<String, File>()
                // A missing database leaves "aparte.db" out of the archive instead of failing the
                // export.
                if (directories.database.isFile) {
                    // The archive takes this copy, made with the device protection key, rather
                    // than the live database file.
                    EncryptedDatabase.snapshot(directories.database, protection.key.bytes, snapshot)
                    entries.put("aparte.db", snapshot)
                }
                // Seal and temporary files are left out of the archive.
                DataRestore.FOLDERS.forEach { folder ->
                    val root = File(directories.data, folder)
                    if (root.isDirectory) {
                        // Each entry is named by its folder plus its path relative to that folder,
                        // with forward slashes, so "x/a/b.txt" keeps the same name on any OS.
                        root.walkTopDown()
                            .filter { it.isFile && !it.name.endsWith(".seal") && !it.name.endsWith(".tmp") }
                            .forEach { entries.put("$folder/${it.relativeTo(root).invariantSeparatorsPath}", it) }
                    }
                }
                // The passphrase and the device key bytes are both handed to BackupFile, together
                // with the configured cost.
                BackupFile.write(file, passphrase, protection.key.bytes, entries, cost)
                BackupResult.Saved(file.path)
            } catch (cause: Exception) {
                // Any failure, including one from the snapshot, is reported as UNEXPECTED. The
                // exception message is shown, or FAILED when it has none.
                errors.report(ErrorArea.BACKUP, ErrorKind.UNEXPECTED)
                BackupResult.Failed(cause.message ?: BackupStrings.FAILED)
            } finally {
                snapshot.delete()
            }
        }
    }

    override suspend fun chooseRestore(): String? =
        chooseOpen()?.path

    override suspend fun restore(path: String, passphrase: String): BackupResult =
        withContext(io) {
            try {
                // Success only stages the data and yields Staged. The specific catches must come
                // before the general Exception catch, or every error would be reported as
                // UNEXPECTED.
                DataRestore(directories, keys).stage(File(path), passphrase)
                BackupResult.Staged
            } catch (_: WrongPassphraseException) {
                errors.report(ErrorArea.BACKUP, ErrorKind.WRONG_PASSWORD)
                BackupResult.WrongPassphrase
            } catch (_: BackupFormatException) {
                errors.report(ErrorArea.BACKUP, ErrorKind.NOT_A_FILE)
                BackupResult.Failed(BackupStrings.NOT_A_BACKUP)
            } catch (_: SealedFileException) {
                errors.report(ErrorArea.BACKUP, ErrorKind.DAMAGED)
                BackupResult.Failed(BackupStrings.DAMAGED)
            } catch (cause: Exception) {
                errors.report(ErrorArea.BACKUP, ErrorKind.UNEXPECTED)
                BackupResult.Failed(cause.message ?: BackupStrings.FAILED)
            }
        }

    override fun quit() = onQuit()

    companion object {
        private suspend fun saveDialog(name: String): File? = suspendCancellableCoroutine { continuation ->
            SwingUtilities.invokeLater {
                // FileDialog is modal, so setting it visible blocks the event thread until the
                // user closes it.
                val dialog = FileDialog(null as Frame?, BackupStrings.EXPORT_TITLE, FileDialog.SAVE)
                dialog.file = name
                dialog.isVisible = true
                // A canceled dialog leaves directory or file null, which resumes the caller with
                // null. The dialog is disposed before resuming.
                continuation.resume(
                    dialog.directory?.let { dir -> dialog.file?.let { File(dir, it) } }.also { dialog.dispose() },
                )
            }
        }

        private suspend fun openDialog(): File? = suspendCancellableCoroutine { continuation ->
            SwingUtilities.invokeLater {
                val dialog = FileDialog(null as Frame?, BackupStrings.RESTORE_TITLE, FileDialog.LOAD)
                // Only names ending in ".aparte" are offered for selection.
                dialog.setFilenameFilter { _, name -> name.endsWith(".aparte") }
                dialog.isVisible = true
                continuation.resume(
                    dialog.directory?.let { dir -> dialog.file?.let { File(dir, it) } }.also { dialog.dispose() },
                )
            }
        }
    }
}
