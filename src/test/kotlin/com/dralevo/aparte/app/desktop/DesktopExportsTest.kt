/*
 * Checks the two passphrase-sealed exports. DesktopBackup writes an encrypted backup, refuses a
 * wrong passphrase and stages a restore, which the next start applies, so the setting saved before
 * the backup comes back. DesktopAuditExport seals the audit log and opens it back into a plain zip
 * holding audit.jsonl. The file choosers are lambdas pointing into the temporary folder, and
 * PinCost.TEST is passed to both exports.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.app.desktop.DesktopRig.Companion.stop
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.secrets.BackupResult
import com.dralevo.aparte.core.secrets.vault.PinCost
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.feature.audit.ExportResult
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DesktopExportsTest {
    @TempDir
    lateinit var root: File

    @Test
    fun anEncryptedBackupIsWrittenAndRestoredOnTheNextStart() {
        val rig = DesktopRig(root)
        // open must report Ready; its protection is given both to the graph and to the backup.
        val protection = (rig.open() as DataOpened.Ready).protection
        val koin = rig.start(protection)
        val settings = koin.get<SettingsStore>()
        runBlocking { settings.set("note", "before") }
        val backup = DesktopBackup(
            rig.directories, protection, rig.keys, onQuit = {},
            chooseSave = { File(root, it) }, chooseOpen = { null }, cost = PinCost.TEST,
        )
        val saved = assertIs<BackupResult.Saved>(runBlocking { backup.export("long passphrase") })
        // The setting is changed after the export, so a restore shows up as the earlier value.
        runBlocking { settings.set("note", "after") }
        assertEquals(BackupResult.WrongPassphrase, runBlocking { backup.restore(saved.path, "wrong passphrase") })
        // Staged means the restore waits for the next start instead of changing the running graph.
        assertEquals(BackupResult.Staged, runBlocking { backup.restore(saved.path, "long passphrase") })
        stop(koin)

        // A second start on the same rig applies the staged backup.
        val again = rig.start()
        assertEquals("before", runBlocking { again.get<SettingsStore>().get("note") })
        stop(again)
    }

    @Test
    fun theAuditLogIsExportedSealedAndOpenedAsAPlainZip() {
        val koin = DesktopRig(root).start()
        val queue = koin.get<AuditQueue>()
        queue.record(AuditEvent(category = AuditCategory.AUDIT, action = "viewed", summary = "test"))
        var sealed: File? = null
        val export = DesktopAuditExport(
            queue, "1.0.2", PinCost.TEST,
            chooseSave = { File(root, it).also { file -> sealed = file } }, chooseOpen = { sealed },
        )
        val saved = assertIs<ExportResult.Saved>(runBlocking { export.export("audit passphrase") })
        // At least the one recorded event must be in the export.
        assertTrue(saved.entries > 0)
        assertEquals(ExportResult.WrongPassphrase, runBlocking { export.open("another one") })
        val opened = assertIs<ExportResult.Saved>(runBlocking { export.open("audit passphrase") })
        // The opened export is a plain zip holding the audit.jsonl entry.
        ZipFile(opened.path).use { zip -> assertTrue(zip.getEntry("audit.jsonl") != null) }
        stop(koin)
    }
}
