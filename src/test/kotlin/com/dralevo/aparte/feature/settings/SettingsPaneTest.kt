/*
 * Drives the whole settings pane through a Compose UI test. It builds every presenter the pane
 * needs on one SettingsWorld's temporary database, stores and scope, shows the pane in the light
 * theme, then clicks through sidebar rows and page links. After each click it checks two things:
 * the section held in SettingsPresenter's state, and that the page's test tag is on screen.
 * Navigation is therefore proven in both the model and the view. Each AI subsection is reached
 * from the AI page and left with the back button, and the about page leads to the credits and
 * back.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import com.dralevo.aparte.ai.skills.BuiltInSkills
import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.MemoryFolder
import com.dralevo.aparte.ai.skills.PrivacyPreferences
import com.dralevo.aparte.ai.skills.TemplateLibrary
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.accounts.AccountClients
import com.dralevo.aparte.core.accounts.AccountService
import com.dralevo.aparte.core.accounts.AccountTokens
import com.dralevo.aparte.core.accounts.OAuthClient
import com.dralevo.aparte.core.accounts.SqlAccountRepository
import com.dralevo.aparte.core.assets.InstalledModels
import com.dralevo.aparte.core.assets.ModelDownloader
import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.audio.AudioApp
import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.audio.InputDevice
import com.dralevo.aparte.core.calendar.CalendarSync
import com.dralevo.aparte.core.calendar.SqlCalendarStore
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.secrets.MemoryEncryptedBackup
import com.dralevo.aparte.core.secrets.MemoryNoteLocks
import com.dralevo.aparte.core.secrets.MemorySecurityControl
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.SherpaSpeechRuntime
import com.dralevo.aparte.core.session.SystemAudioCheck
import com.dralevo.aparte.core.session.mac.MacCapturePermissions
import com.dralevo.aparte.core.session.mac.MacSystemSettings
import com.dralevo.aparte.core.storage.SqlLocalData
import com.dralevo.aparte.ui.designsystem.Label
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import org.junit.jupiter.api.io.TempDir

/**
 * runComposeUiTest is an experimental Compose test API, so the class must opt in to use it.
 */
@OptIn(ExperimentalTestApi::class)
class SettingsPaneTest {
    /**
     * JUnit creates this temporary folder for the test. The notebook database, the models folder
     * and the data folder all live inside it.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Fixed time and date texts that ignore the epoch passed in, so any time or date a page shows
     * reads the same on every run.
     */
    private val times = object : TimeFormat {
        override val timeZone = TimeZone.UTC
        override fun clock(epochMs: Long) = "10:00"
        override fun dayMonth(epochMs: Long) = "14 Nov"
    }

    /**
     * One input device and no audio apps. The recording page gets a device list without any real
     * audio hardware being queried.
     */
    private val catalog = object : AudioCatalog {
        override fun inputDevices() = listOf(InputDevice("built-in", "MacBook Microphone", true))
        override fun audioApps() = emptyList<AudioApp>()
    }

    /**
     * Six markdown templates, all in the group Work, as file name to text pairs. For example, 3
     * gives "t3.md" with type Template 3. Six is more than the five a group shows inline, so the
     * template page offers the "more" link that the end of the test follows.
     */
    private val groupOfSix = (1..6).map { "t$it.md" to "---\ntype: Template $it\ngroup: Work\n---\n# Template $it\n\n## Notes\n" }.toTypedArray()

    @Test
    fun `every section opens from its sidebar row or its parent's page, and about leads to the credits and back`() = runComposeUiTest {
        // use closes the world when the block ends, even after a failed assertion. That cancels
        // the presenters' coroutines before the database driver is closed.
        SettingsWorld(dir).use { w ->
            val settings = SettingsPresenter(
                w.store, w.store, w.store, w.meetings, w.secrets, emptyMap(), w.clock, w.scope,
                about = AboutInfo("2.1", libraries = listOf(Credit("Compose", "Apache-2.0", "UI toolkit"))),
                accounts = flowOf(true), subscription = true, audit = true,
            )
            // The account repository shares the world's driver and database lane, so account
            // writes queue with every other store's transactions.
            val accountsRepository = SqlAccountRepository(w.driver, w.database)
            // Account tokens go to the world's in-memory secret store, so nothing reaches the
            // system keychain.
            val accountService = AccountService(OAuthClient(AccountClients()), null, AccountTokens(w.secrets), accountsRepository)
            val accounts = AccountsPresenter(
                accountService, accountsRepository,
                CalendarSync(accountService, accountsRepository, SqlCalendarStore(w.driver, w.database), emptyMap()), w.scope,
            )
            // Models are looked up under a models folder in the temporary directory. The
            // downloader is given no assets, so it has nothing to fetch.
            val locator = ModelLocator(File(dir, "models"))
            val installer = ModelDownloader(locator, InstalledModels(locator), w.scope, assets = emptyList())
            // Memory is loaded to completion before the pane is composed, so the memory page first
            // renders loaded state.
            val memory = UserMemory(MemoryFolder(), w.store, w.clock).also { runBlocking { it.load() } }
            val customizations = Customizations(MemoryFolder(), MemoryFolder())
            setContent {
                ProvideMacTheme(MacTheme.of(dark = false, family = FontFamily.Default)) {
                    // SettingsPresenter was built with subscription and audit turned on, and here
                    // those two pages are given slots with their own test tags. The open helper
                    // can then recognise those pages by tag, just as it does the built-in pages.
                    SettingsPane(
                        settings,
                        RecordingSettingsPresenter(RecordingDefaults(w.store), catalog, w.scope),
                        SpeechModelsPresenter(installer, SherpaSpeechRuntime(locator, w.scope, Dispatchers.IO), Recorder(), w.scope),
                        DataPresenter(
                            object : DataFolder {
                                // The data page reads the real database file's size from the
                                // temporary folder, and revealing the folder does nothing.
                                override val path = dir.path
                                override fun databaseBytes() = File(dir, "notebook.db").length()
                                override fun reveal() {}
                            },
                            SqlLocalData(w.driver, w.database), w.store, w.secrets, installer, w.meetings, Recorder(), w.scope, {},
                        ),
                        times,
                        permissions = PermissionsPresenter(MacCapturePermissions(), MacSystemSettings(), w.store, w.scope, { SystemAudioCheck.FAILED }),
                        agents = AgentsPresenter(w.agents, w.store, BuiltInSkills.source, w.clock, w.scope),
                        customizations = CustomizationsPresenter(customizations, w.scope),
                        insights = InsightsPresenter(w.store, w.store, w.meetings, w.scope),
                        memory = MemoryPresenter(memory, w.store, w.scope),
                        templates = NoteTemplatesPresenter(TemplateLibrary(MemoryFolder(*groupOfSix)), w.scope),
                        privacy = PrivacyPresenter(PrivacyPreferences(w.store), null, w.scope),
                        security = PinFormPresenter(MemorySecurityControl(), w.scope),
                        backup = BackupPresenter(MemoryEncryptedBackup(), w.scope),
                        notePin = NotePinPresenter(MemoryNoteLocks(pin = null), w.scope),
                        accounts = accounts,
                        subscription = { Label("Plans", modifier = Modifier.testTag("subscription-slot")) },
                        audit = { log -> Column(Modifier.testTag("audit-slot")) { log() } },
                    )
                }
            }
            // Clicks the first node that has the title as text, is clickable and is not a tab. It
            // then waits for the UI to settle and checks both the presenter's section and that the
            // page tag exists. If no such node exists, or more than one matches, onNode fails the
            // test.
            fun open(title: String, section: SettingsSection, page: String) {
                // A row or a link: the sharing log's filter tabs share some of the titles.
                onNode(hasText(title) and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
                // Without this wait, the state read below could happen before the click's
                // recomposition and state update have run.
                waitForIdle()
                assertEquals(section, settings.state.value.section)
                onNodeWithTag(page).assertExists()
            }
            // Top-level sections are opened straight from their sidebar rows. Each open succeeds
            // from whatever page the one before left on screen.
            open(SettingsStrings.RECORDING, SettingsSection.RECORDING, "settings-recording")
            open(SettingsStrings.PERMISSIONS, SettingsSection.PERMISSIONS, "settings-permissions")
            open(SettingsStrings.SPEECH_MODELS, SettingsSection.SPEECH_MODELS, "settings-speech-models")
            open(SettingsStrings.PRIVACY, SettingsSection.PRIVACY, "settings-privacy")
            open(SecuritySettingsStrings.TITLE, SettingsSection.SECURITY, "settings-security")
            open(AccountsStrings.TITLE, SettingsSection.ACCOUNTS, "settings-accounts")
            open(SettingsStrings.SUBSCRIPTION, SettingsSection.SUBSCRIPTION, "subscription-slot")
            // With an audit page, the sharing log shows there rather than on the privacy page.
            open(SettingsStrings.AUDIT, SettingsSection.AUDIT, "settings-egress")
            // The AI row opens a page of links to its sections, each with a way back.
            for ((title, section, page) in listOf(
                Triple(SettingsStrings.PROVIDERS, SettingsSection.PROVIDERS, "settings-providers"),
                Triple(SettingsStrings.SKILLS, SettingsSection.SKILLS, "settings-skills"),
                Triple(CustomizationsStrings.TITLE, SettingsSection.TYPES, "settings-customizations"),
                Triple(AgentsStrings.AGENTS, SettingsSection.AGENTS, "settings-agents"),
                Triple(InsightsStrings.TITLE, SettingsSection.INSIGHTS, "settings-insights"),
                Triple(MemoryStrings.TITLE, SettingsSection.MEMORY, "settings-memory"),
                Triple(NoteTemplatesStrings.TITLE, SettingsSection.NOTE_TEMPLATES, "settings-note-templates"),
            )) {
                // The AI page is opened again on every pass, because its subsection links are only
                // on that page.
                open(SettingsStrings.AI, SettingsSection.AI, "settings-ai")
                open(title, section, page)
                // Back from an AI subsection must return to the AI page, not to the sidebar's
                // previous section. The assertion below pins that down.
                onNodeWithTag("settings-back").performClick()
                waitForIdle()
                assertEquals(SettingsSection.AI, settings.state.value.section)
            }
            // A group of more than five templates opens on a page of its own.
            open(NoteTemplatesStrings.TITLE, SettingsSection.NOTE_TEMPLATES, "settings-note-templates")
            // This link exists only because the Work group holds six templates. It leads to a page
            // for that group alone.
            onNodeWithTag("settings-note-template-more").performClick()
            waitForIdle()
            assertEquals(SettingsSection.NOTE_TEMPLATE_GROUP, settings.state.value.section)
            onNodeWithTag("settings-note-template-group-page").assertExists()
            // About is opened from its sidebar row while the template group page is still showing.
            open(SettingsStrings.ABOUT, SettingsSection.ABOUT, "settings-about")
            // The version appears inside a longer text, hence the substring match.
            onNodeWithText("2.1", substring = true).assertExists()
            onNodeWithTag("settings-about-credits").performClick()
            waitForIdle()
            assertEquals(SettingsSection.CREDITS, settings.state.value.section)
            // An exact match. The credit row shows name and licence joined by a middle dot, and
            // the description "UI toolkit" is not part of that text.
            onNodeWithText("Compose · Apache-2.0").assertExists()
            // Back from the credits returns to about, the page that opened them.
            onNodeWithTag("settings-back").performClick()
            waitForIdle()
            assertEquals(SettingsSection.ABOUT, settings.state.value.section)
        }
    }
}
