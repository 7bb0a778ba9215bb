/*
 * Checks the settings sidebar and section memory. Sections that are hidden, here accounts when
 * signed out and audit when turned off, are left out of the sidebar and cannot be selected.
 * Sections shown under the AI row move the arrows as if the AI row were selected. Each selection
 * is written to the store, and a new presenter opens on the stored section.
 */
package com.dralevo.aparte.feature.settings

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class SectionsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Builds a presenter whose accounts flow gives one sign-in value, with subscription shown and
     * the audit section turned off.
     */
    private fun SettingsWorld.settings(signedIn: Boolean) = SettingsPresenter(
        store, store, store, meetings, secrets, emptyMap(), clock, scope,
        accounts = flowOf(signedIn), subscription = true, audit = false,
    )

    /**
     * Waits until the store holds the section's name, since the choice is written asynchronously.
     */
    private suspend fun stored(w: SettingsWorld, section: SettingsSection) =
        withTimeout(10_000) { w.store.observe(SettingsPresenter.SECTION).first { it == section.name } }

    @Test
    fun `hidden sections are left out of the sidebar and refused, the arrows step through it, and the last one shown comes back`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val settings = w.settings(signedIn = false)
            // Signed out, accounts is hidden. The sidebar then lacks both accounts and audit, and
            // memory is not a sidebar row.
            val sidebar = settings.state.await { SettingsSection.ACCOUNTS in it.hidden }.sidebar
            assertEquals(
                listOf(SettingsSection.RECORDING, SettingsSection.PERMISSIONS, SettingsSection.SPEECH_MODELS, SettingsSection.AI,
                    SettingsSection.SUBSCRIPTION, SettingsSection.PRIVACY, SettingsSection.SECURITY, SettingsSection.ABOUT),
                sidebar,
            )
            // Selecting a hidden section is refused, so the section stays on recording.
            settings.select(SettingsSection.ACCOUNTS)
            settings.select(SettingsSection.AUDIT)
            assertEquals(SettingsSection.RECORDING, settings.state.value.section)

            // From a page below the AI row, the arrows step from that row. Each choice is stored for the
            // next window.
            for ((step, section) in listOf(null to SettingsSection.MEMORY, 1 to SettingsSection.SUBSCRIPTION, -1 to SettingsSection.AI, -1 to SettingsSection.SPEECH_MODELS)) {
                if (step == null) settings.select(section) else settings.move(step)
                assertEquals(section, settings.state.value.section)
                stored(w, section)
            }

            // The next window opens where this one was left; a signed-in account shows its row.
            val next = w.settings(signedIn = true)
            assertTrue(SettingsSection.ACCOUNTS in next.state.await { it.section == SettingsSection.SPEECH_MODELS }.sidebar)
        }
    }
}
