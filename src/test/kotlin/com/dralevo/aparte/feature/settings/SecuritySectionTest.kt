package com.dralevo.aparte.feature.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import com.dralevo.aparte.core.secrets.MemoryEncryptedBackup
import com.dralevo.aparte.core.secrets.MemoryNoteLocks
import com.dralevo.aparte.core.secrets.MemorySecurityControl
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
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@OptIn(ExperimentalTestApi::class)
class SecuritySectionTest {
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    private fun ComposeUiTest.fill(vararg fields: Pair<String, String>, submit: String) {
        fields.forEach { (tag, text) -> onNodeWithTag(tag).performTextInput(text) }
        onNodeWithTag(submit).performClick()
        waitForIdle()
    }

    @Test
    fun `the app PIN is created, changed and removed, the notes PIN set, and a backup exported, refused with a wrong passphrase and restored`() = runComposeUiTest {
        val control = MemorySecurityControl()
        val locks = MemoryNoteLocks(pin = null)
        val backup = MemoryEncryptedBackup()
        val backups = BackupPresenter(backup, scope)
        setContent {
            ProvideMacTheme(MacTheme.of(dark = false, family = FontFamily.Default)) {
                SecuritySection(PinFormPresenter(control, scope), backups, NotePinPresenter(locks, scope))
            }
        }

        onNodeWithText(SecurityStrings.CREATE).performClick()
        fill(SecurityTags.PIN to "long enough", SecurityTags.CONFIRM to "long enough", submit = SecurityTags.SUBMIT)
        onNodeWithText(SecurityStrings.ENCRYPT).performClick()
        waitForIdle()
        assertEquals("long enough", control.pin)
        onNodeWithText(SecurityStrings.CHANGE).performClick()
        fill(SecurityTags.CURRENT to "long enough", SecurityTags.PIN to "longer still", SecurityTags.CONFIRM to "longer still", submit = SecurityTags.SUBMIT)
        assertEquals("longer still", control.pin)
        onNodeWithText(SecurityStrings.REMOVE).performClick()
        fill(SecurityTags.CURRENT to "longer still", submit = SecurityTags.SUBMIT)
        assertNull(control.pin)

        onNodeWithText(NotePinStrings.CREATE).performClick()
        fill(NotePinTags.PIN to "notes only", NotePinTags.CONFIRM to "notes only", submit = NotePinTags.SUBMIT)
        assertTrue(locks.state.value.configured)

        onNodeWithText(BackupFormStrings.EXPORT).performClick()
        fill(BackupTags.PASSPHRASE to "a long phrase", BackupTags.CONFIRM to "a long phrase", submit = BackupTags.SUBMIT)
        onNodeWithText(BackupFormStrings.saved("/tmp/Aparte.aparte")).assertExists()
        onNodeWithText(BackupFormStrings.RESTORE).performClick()
        waitForIdle()
        fill(BackupTags.PASSPHRASE to "not the phrase", submit = BackupTags.SUBMIT)
        onNodeWithText(BackupFormStrings.REPLACE).performClick()
        waitForIdle()
        onNodeWithText(BackupFormStrings.WRONG).assertExists()
        fill(BackupTags.PASSPHRASE to "a long phrase", submit = BackupTags.SUBMIT)
        onNodeWithText(BackupFormStrings.REPLACE).performClick()
        waitForIdle()
        onNodeWithTag(BackupTags.STAGED).assertExists()
        assertEquals(listOf("/tmp/Aparte.aparte" to "a long phrase"), backup.restored)
    }
}
