/*
 * Boots the desktop app's dependency container twice over one temporary data folder and checks
 * that what the first start wrote is read back by the second. The first test resolves every listed
 * binding, renders AppRoot with the onboarding presenter, finishes onboarding and waits for the
 * stored flag before stopping; the second start must then show the library content. The second
 * test creates an app PIN, stops, and reopens the folder on the locked path. On that path the
 * vault is unlocked with the PIN, the data is prepared with the resulting key, and the container
 * is started with that protection. Each started container is stopped before the folder is opened
 * again.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.FolderMemoryWatcher
import com.dralevo.aparte.ai.skills.LegacyAgents
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.ai.skills.TemplateExamples
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsPreferences
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.audit.SourceSweeper
import com.dralevo.aparte.core.calendar.CalendarSync
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.ProcessProbe
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.session.InterruptedRecovery
import com.dralevo.aparte.core.session.LegacySpeakerData
import com.dralevo.aparte.core.session.MeetingRetention
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.TranscriptionChoice
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.sync.SyncEngine
import com.dralevo.aparte.feature.agenda.AgendaPresenter
import com.dralevo.aparte.feature.agenda.CalendarPresenter
import com.dralevo.aparte.feature.audit.AuditBrowser
import com.dralevo.aparte.feature.audit.AuditChatPresenter
import com.dralevo.aparte.feature.audit.AuditSettingsPresenter
import com.dralevo.aparte.feature.audit.FolderMemoryBrowser
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.meeting.AssistantPresenter
import com.dralevo.aparte.feature.meeting.AutoAgents
import com.dralevo.aparte.feature.meeting.ContextNamingWatcher
import com.dralevo.aparte.feature.meeting.InsightRunner
import com.dralevo.aparte.feature.meeting.InsightWatcher
import com.dralevo.aparte.feature.meeting.MeetingExport
import com.dralevo.aparte.feature.meeting.MeetingInfoPresenter
import com.dralevo.aparte.feature.meeting.MeetingViewer
import com.dralevo.aparte.feature.meeting.MemoryWatcher
import com.dralevo.aparte.feature.meeting.NamingWatcher
import com.dralevo.aparte.feature.meeting.NotesPresenter
import com.dralevo.aparte.feature.meeting.WrapUpWatcher
import com.dralevo.aparte.feature.notes.GeneralChat
import com.dralevo.aparte.feature.notes.NoteAssistant
import com.dralevo.aparte.feature.notes.NotePresenter
import com.dralevo.aparte.feature.onboarding.OnboardingPresenter
import com.dralevo.aparte.feature.recorder.OngoingTranscriptPresenter
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import com.dralevo.aparte.feature.settings.AccountsPresenter
import com.dralevo.aparte.feature.settings.AgentsPresenter
import com.dralevo.aparte.feature.settings.CustomizationsPresenter
import com.dralevo.aparte.feature.settings.DataPresenter
import com.dralevo.aparte.feature.settings.InsightsPresenter
import com.dralevo.aparte.feature.settings.MemoryPresenter
import com.dralevo.aparte.feature.settings.NoteTemplatesPresenter
import com.dralevo.aparte.feature.settings.PrivacyPresenter
import com.dralevo.aparte.feature.settings.RecordingSettingsPresenter
import com.dralevo.aparte.feature.settings.SettingsPresenter
import com.dralevo.aparte.feature.settings.SpeechModelsPresenter
import com.dralevo.aparte.feature.settings.VoiceProfilesPresenter
import com.dralevo.aparte.feature.subscription.NoticePresenter
import com.dralevo.aparte.feature.subscription.PaywallPresenter
import com.dralevo.aparte.feature.subscription.ReadOnlyPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionSettingsPresenter
import com.dralevo.aparte.feature.subscription.SubscriptionWatcher
import com.dralevo.aparte.licensing.Subscriptions
import com.dralevo.aparte.ui.permissions.PermissionsPresenter
import com.dralevo.aparte.ui.security.BackupPresenter
import com.dralevo.aparte.ui.security.NotePinPresenter
import com.dralevo.aparte.ui.security.PinFormPresenter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import org.koin.core.qualifier.named
import java.io.File
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.stop
import com.dralevo.aparte.core.secrets.SecurityControl
import com.dralevo.aparte.core.secrets.SecurityResult
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import kotlin.test.assertFails
import kotlin.test.assertTrue
/**
 * Opting in is required because runComposeUiTest is part of Compose's experimental test API.
 */
@OptIn(ExperimentalTestApi::class)
class DesktopStartTest {
    /**
     * JUnit fills this with a new temporary directory for each test, so both tests start from an
     * empty data folder.
     */
    @TempDir
    lateinit var root: File

    @Test
    fun anEmptyDataFolderOpensOnOnboardingAndASecondStartOpensTheSameDataOnTheLibrary() = runComposeUiTest {
        val rig = DesktopRig(root)
        // start returns the Koin container, from which every object below is resolved.
        val koin = rig.start()
        // Resolving each class with koin.get forces Koin to build it, so a binding that is missing
        // or whose construction throws fails the test here, before any UI is shown.
        listOf(
            AccountsPresenter::class, AgendaPresenter::class, AgentsPresenter::class, Analytics::class,
            AnalyticsPreferences::class, AppScope::class, AppWindows::class, AssistantPresenter::class,
            AssistantRepository::class, AuditBrowser::class, AuditChatPresenter::class, AuditLog::class,
            AuditSettingsPresenter::class, AuditWatcher::class, AutoAgents::class, BackupPresenter::class,
            CalendarPresenter::class, CalendarSync::class, ChatCommands::class,
            ConnectionRepository::class, ContextNamingWatcher::class, CustomizationsPresenter::class,
            DataPresenter::class, DomainAnalytics::class, FolderMemoryBrowser::class,
            FolderMemoryWatcher::class, GeneralChat::class, InsightRunner::class, InsightWatcher::class,
            InsightsPresenter::class, InterruptedRecovery::class, LegacyAgents::class,
            LegacySpeakerData::class, LibraryPresenter::class, Measurements::class, MeetingExport::class,
            MeetingInfoPresenter::class, MeetingRetention::class, MeetingViewer::class,
            MemoryPresenter::class, MemoryWatcher::class, NamingWatcher::class, NoteAssistant::class,
            NotePinPresenter::class, NotePresenter::class, NoteTemplatesPresenter::class,
            NotesPresenter::class, OnDeviceAi::class, OnboardingPresenter::class,
            OngoingTranscriptPresenter::class, PermissionsPresenter::class, PinFormPresenter::class,
            PrivacyPresenter::class, ProcessProbe::class, RecorderPresenter::class,
            RecordingDefaults::class, RecordingSession::class, RecordingSettingsPresenter::class,
            SentenceFix::class, SettingsPresenter::class, SettingsStore::class, SourceSweeper::class,
            SpeechModelsPresenter::class, SpeechRuntime::class, SyncEngine::class, TemplateExamples::class,
            TimeFormat::class, TranscriptEmbeds::class, TranscriptionChoice::class, UserMemory::class,
            VoiceProfiles::class, VoiceProfilesPresenter::class, WallClock::class, WrapUpWatcher::class,
            WriteAccess::class, NoticePresenter::class, PaywallPresenter::class,
            ReadOnlyPresenter::class, ReviewWatcher::class, SubscriptionSettingsPresenter::class,
            SubscriptionWatcher::class, Subscriptions::class,
        ).forEach { koin.get<Any>(it) }
        // These four are resolved a second time under the TranscriptScope.NAME qualifier, a
        // separate set of definitions from the unqualified ones above.
        listOf(AssistantPresenter::class, MeetingViewer::class, NotesPresenter::class, MeetingInfoPresenter::class)
            .forEach { koin.get<Any>(it, named(TranscriptScope.NAME)) }
        // Holding the presenter in Compose state lets the reassignment after the restart recompose
        // AppRoot with the second container's presenter.
        var onboarding by mutableStateOf(koin.get<OnboardingPresenter>())
        setContent {
            ProvideMacTheme(MacTheme.of(dark = false, family = FontFamily.Default)) {
                // The library slot renders the LIBRARY text, so finding that text in the tree
                // shows that AppRoot moved past onboarding.
                AppRoot(onboarding) { BasicText(LIBRARY) }
            }
        }
        // visible is read only once the presenter reports loaded; the wait gives up after five
        // seconds.
        waitUntil(timeoutMillis = 5_000) { onboarding.state.value.loaded }
        assertTrue(onboarding.state.value.visible)
        // While onboarding is visible, AppRoot must not render the library slot.
        onNodeWithText(LIBRARY).assertDoesNotExist()
        onboarding.finish()
        // Finishing stores the flag on the UI scope; the next start reads it, so it lands before the stop.
        waitUntil(timeoutMillis = 5_000) { runBlocking { koin.get<SettingsStore>().get(OnboardingPresenter.DONE) } == "1" }
        // A plain key written straight to the store is read after the restart to prove the same
        // data is opened again.
        runBlocking { koin.get<SettingsStore>().set("note", "kept") }
        stop(koin)

        // The second start opens the same data with the device keys the first one made.
        val again = rig.start()
        assertEquals("kept", runBlocking { again.get<SettingsStore>().get("note") })
        // The second container stored the finished flag in the first run, so its presenter should
        // let AppRoot render the library.
        onboarding = again.get<OnboardingPresenter>()
        // fetchSemanticsNodes returns an empty list instead of throwing, which lets waitUntil keep
        // polling until the library text appears.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(LIBRARY).fetchSemanticsNodes().isNotEmpty() }
        stop(again)
    }

    @Test
    fun aDataFolderWithAnAppPinOpensLockedAndOnlyTheRightPinOpensIt() {
        val rig = DesktopRig(root)
        val koin = rig.start()
        // createPin must report Done, otherwise the locked path below would not be reached.
        assertEquals(SecurityResult.Done, runBlocking { koin.get<SecurityControl>().createPin(PIN) })
        runBlocking { koin.get<SettingsStore>().set("note", "kept") }
        stop(koin)

        // As the start does behind the unlock window: the PIN opens the key and the data is prepared with both.
        val vault = assertIs<DataOpened.Locked>(rig.open()).vault
        // A wrong PIN must throw rather than return a key.
        assertFails { vault.unlockPin("8642 7531") }
        // The key from the right PIN goes to prepare together with the PIN; the key it returns,
        // the vault and the rig's keys make up the DataProtection for the start.
        val key = DataStartup(rig.directories, vault).prepare(vault.unlockPin(PIN), PIN)
        val again = rig.start(DataProtection(vault, key, rig.keys))
        assertEquals("kept", runBlocking { again.get<SettingsStore>().get("note") })
        stop(again)
    }

    private companion object {
        /**
         * LIBRARY is both the text AppRoot renders and the text the first test searches for.
         */
        const val LIBRARY = "library"
        const val PIN = "2468 1357"
    }
}
