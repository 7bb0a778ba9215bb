/*
 * Drives the Compose security section through real clicks over a vault and backup built from a
 * desktop data folder. The app PIN is created, changed and removed, and after each step the vault
 * is checked by trying to unlock it. Next, a separate notes PIN is set. Last, a backup is exported
 * to a file, restoring it with a wrong passphrase shows an error, and the right one stages the
 * restore. Every coroutine and disk operation runs on Dispatchers.Unconfined, so a click's work is
 * done by the time waitForIdle returns, and assertions can read state right after.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import com.dralevo.aparte.app.desktop.AuditedBackup
import com.dralevo.aparte.app.desktop.AuditedSecurity
import com.dralevo.aparte.app.desktop.DataOpened
import com.dralevo.aparte.app.desktop.DesktopBackup
import com.dralevo.aparte.app.desktop.DesktopRig
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.stop
import com.dralevo.aparte.app.desktop.KoinPinSync
import com.dralevo.aparte.app.desktop.PageLockedNotes
import com.dralevo.aparte.app.desktop.PinHooks
import com.dralevo.aparte.app.desktop.VaultNoteLocks
import com.dralevo.aparte.app.desktop.VaultSecurity
import com.dralevo.aparte.app.desktop.mac.MacTouchId
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.secrets.mac.SecureEnclaveKeys
import com.dralevo.aparte.core.secrets.vault.PinCost
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import com.dralevo.aparte.ui.security.BackupFormStrings
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.BackupTags
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.NotePinStrings
import com.dralevo.aparte.ui.security.NotePinTags
import com.dralevo.aparte.ui.security.PinFormPresenter
import com.dralevo.aparte.ui.security.SecurityStrings
import com.dralevo.aparte.ui.security.SecurityTags
import java.io.File
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class SecuritySectionTest {
    @TempDir
    lateinit var dir: File
    /**
     * Unconfined runs the presenters' work on the clicking thread, so it is done before the next
     * assertion.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /**
     * Types each text into the field with its tag, clicks the submit button, then waits for the UI
     * to settle.
     */
    private fun ComposeUiTest.fill(vararg fields: Pair<String, String>, submit: String) {
        fields.forEach { (tag, text) -> onNodeWithTag(tag).performTextInput(text) }
        onNodeWithTag(submit).performClick()
        waitForIdle()
    }

    @Test
    fun `the app PIN is created, changed and removed, the notes PIN set, and a backup exported, refused with a wrong passphrase and restored`() = runComposeUiTest {
        // The vault, its note locks and the backup of a data folder opened as the start opens it,
        // built as the desktop module builds them, at the test's key-derivation cost and with
        // their disk work on the clicking thread.
        val io = Dispatchers.Unconfined
        val rig = DesktopRig(dir)
        // The rig must open as Ready; any other outcome fails the test here with a cast error.
        val protection = (rig.open() as DataOpened.Ready).protection
        val koin = rig.start(protection)
        val audit = koin.get<AuditLog>()
        val vault = protection.vault
        // The vault's security is wrapped so that each PIN action is also written to the audit
        // log.
        val control = AuditedSecurity(
            VaultSecurity(vault, protection.key.bytes, MacTouchId, PinCost.TEST, io, PinHooks(listOf(KoinPinSync(koin)))), audit,
        )
        val locks = VaultNoteLocks(vault, control.state, scope, SecureEnclaveKeys, PinCost.TEST, io, notes = PageLockedNotes(koin.get()))
        // The save and open pickers both return this file, so the restore reads the backup just
        // exported.
        val saved = File(dir, "Aparte.aparte")
        val backup = AuditedBackup(
            DesktopBackup(rig.directories, protection, rig.keys, onQuit = {}, chooseSave = { saved }, chooseOpen = { saved }, cost = PinCost.TEST, io = io), audit,
        )
        val backups = BackupPresenter(backup, scope)
        // True when the vault unlocks with the PIN; a refused PIN throws, which runCatching turns
        // into false.
        fun opens(pin: String) = runCatching { vault.unlockPin(pin) }.isSuccess
        setContent {
            ProvideMacTheme(MacTheme.of(dark = false, family = FontFamily.Default)) {
                SecuritySection(PinFormPresenter(control, scope), backups, NotePinPresenter(locks, scope))
            }
        }

        onNodeWithText(SecurityStrings.CREATE).performClick()
        fill(SecurityTags.PIN to "long enough", SecurityTags.CONFIRM to "long enough", submit = SecurityTags.SUBMIT)
        // Creating the PIN is done only after confirming encryption.
        onNodeWithText(SecurityStrings.ENCRYPT).performClick()
        waitForIdle()
        assertTrue(control.state.value.pin && opens("long enough"))
        onNodeWithText(SecurityStrings.CHANGE).performClick()
        fill(SecurityTags.CURRENT to "long enough", SecurityTags.PIN to "longer still", SecurityTags.CONFIRM to "longer still", submit = SecurityTags.SUBMIT)
        // After the change, only the new PIN opens the vault.
        assertTrue(opens("longer still") && !opens("long enough"))
        onNodeWithText(SecurityStrings.REMOVE).performClick()
        fill(SecurityTags.CURRENT to "longer still", submit = SecurityTags.SUBMIT)
        // Removal clears the PIN both in the presenter's state and in the vault.
        assertFalse(control.state.value.pin || vault.hasPin())

        onNodeWithText(NotePinStrings.CREATE).performClick()
        fill(NotePinTags.PIN to "notes only", NotePinTags.CONFIRM to "notes only", submit = NotePinTags.SUBMIT)
        // The notes PIN is kept by the note locks, apart from the app PIN removed above.
        assertTrue(locks.state.value.configured)

        onNodeWithText(BackupFormStrings.EXPORT).performClick()
        fill(BackupTags.PASSPHRASE to "a long phrase", BackupTags.CONFIRM to "a long phrase", submit = BackupTags.SUBMIT)
        // A successful export shows a message naming the saved file's path.
        onNodeWithText(BackupFormStrings.saved(saved.path)).assertExists()
        onNodeWithText(BackupFormStrings.RESTORE).performClick()
        waitForIdle()
        fill(BackupTags.PASSPHRASE to "not the phrase", submit = BackupTags.SUBMIT)
        // A restore is not tried until replacing the current data is confirmed; with the wrong
        // passphrase it then shows the error.
        onNodeWithText(BackupFormStrings.REPLACE).performClick()
        waitForIdle()
        onNodeWithText(BackupFormStrings.WRONG).assertExists()
        fill(BackupTags.PASSPHRASE to "a long phrase", submit = BackupTags.SUBMIT)
        onNodeWithText(BackupFormStrings.REPLACE).performClick()
        waitForIdle()
        // With the right passphrase the restore is staged rather than applied at once.
        onNodeWithTag(BackupTags.STAGED).assertExists()
        // Stops the Koin container the rig started.
        stop(koin)
    }
}
