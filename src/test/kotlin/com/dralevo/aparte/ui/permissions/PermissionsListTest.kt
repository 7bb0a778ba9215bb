/*
 * Drives PermissionsList through a PermissionsPresenter that reads a CapturePermissions and stores
 * a flag in an in-memory settings store. Rows are found by their test tag together with a content
 * description that contains the state text. A presenter on an Unconfined scope runs its work in
 * the caller until that work first suspends. The second test stores the "system audio heard" flag
 * before building the presenter and then polls for it, because the store runs its work on
 * Dispatchers.IO.
 */
package com.dralevo.aparte.ui.permissions

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import com.dralevo.aparte.app.desktop.fake.FakeCapturePermissions
import com.dralevo.aparte.core.session.CapturePermissions
import com.dralevo.aparte.core.session.PermissionKind
import com.dralevo.aparte.core.session.PermissionState
import com.dralevo.aparte.core.session.SystemAudioCheck
import com.dralevo.aparte.core.session.mac.MacCapturePermissions
import com.dralevo.aparte.core.storage.Drivers
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class PermissionsListTest {
    // The settings store the app binds, on an in-memory database.
    private val settings = SqlAssistantStore(Drivers.inMemory(), Dispatchers.IO)

    /**
     * The probe always reports SILENT, so turning system audio on never confirms that sound was
     * heard.
     */
    private fun presenter(permissions: CapturePermissions) =
        PermissionsPresenter(permissions, { true }, settings, CoroutineScope(Dispatchers.Unconfined), probe = { SystemAudioCheck.SILENT })

    /**
     * The state text is matched as a substring of the row's content description, and the tag ties
     * the match to one permission.
     */
    private fun row(kind: PermissionKind, text: String) =
        androidx.compose.ui.test.hasTestTag(PermissionsTags.row(kind)) and androidx.compose.ui.test.hasContentDescription(text, substring = true)

    @Test
    fun listShowsEachPermissionsStateAndItsAction() = runComposeUiTest {
        // The consents of the replayed capture that the app binds without the macOS host: granted.
        val presenter = presenter(FakeCapturePermissions())
        setContent { ProvideMacTheme(MacTheme.of(dark = false, family = FontFamily.Default)) { PermissionsList(presenter) } }

        // With the fake permissions the microphone reads as granted and its switch as on, while
        // system audio reads as not asked.
        onNode(row(PermissionKind.MICROPHONE, PermissionsStrings.state(PermissionState.GRANTED))).assertExists()
        onNodeWithTag(PermissionsTags.switch(PermissionKind.MICROPHONE)).assertIsOn()
        onNode(row(PermissionKind.SYSTEM_AUDIO, PermissionsStrings.state(PermissionState.NOT_ASKED))).assertExists()

        // Turning system audio on runs the test; nothing was heard, so it stays unconfirmed with a Test button.
        onNodeWithTag(PermissionsTags.switch(PermissionKind.SYSTEM_AUDIO)).assertIsOff().performClick()
        // The silent probe leaves system audio at UNKNOWN with the SILENT note, not GRANTED.
        onNode(row(PermissionKind.SYSTEM_AUDIO, PermissionsStrings.state(PermissionState.UNKNOWN))).assertExists()
        onNodeWithTag(PermissionsTags.test(PermissionKind.SYSTEM_AUDIO)).assertExists()
        onNode(hasText(PermissionsStrings.note(PermissionKind.SYSTEM_AUDIO, PermissionState.UNKNOWN, PermissionNote.SILENT)!!, substring = true)).assertExists()

        // Turning the granted microphone off asks first.
        onNodeWithTag(PermissionsTags.switch(PermissionKind.MICROPHONE)).performClick()
        // Clicking the switch does not turn the microphone off; it only sets `revoking`, which the
        // presenter asks about before it revokes.
        assertEquals(PermissionKind.MICROPHONE, presenter.state.value.revoking)
    }

    @Test
    fun withoutTheMacHostTheMicrophoneReadsUnknown() = runComposeUiTest {
        // Written before the presenter exists, so its first refresh finds the flag already set.
        runBlocking { settings.set(PermissionsPresenter.SYSTEM_AUDIO_HEARD, "1") }
        val presenter = presenter(MacCapturePermissions())
        // The macOS call throws here; the refresh still goes through and reads system audio.
        presenter.refresh()
        // The store runs on Dispatchers.IO, so the test polls until the state shows the flag
        // before it reads the microphone row.
        waitUntil { presenter.state.value.systemAudioHeard }
        assertEquals(PermissionState.UNKNOWN, presenter.state.value.row(PermissionKind.MICROPHONE).state)
    }
}
