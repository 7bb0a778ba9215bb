/*
 * Covers the privacy, data and voice-profile panes against a shared test world. Privacy
 * preferences hold hidden names and custom terms, and a scan of stored data finds private text in
 * memory and scrubs it. A data presenter, built by the local helper over the world's database,
 * store and secrets, switches usage analytics, asks for sync consent only when a cloud is present,
 * confirms retention before it expires meetings, and erases everything unless recording. The
 * sharing log in the settings presenter is filtered by kind. Every action completes
 * asynchronously, so each step waits on the presenter's state.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.MemoryFolder
import com.dralevo.aparte.ai.skills.PrivacyPreferences
import com.dralevo.aparte.ai.skills.PrivateSource
import com.dralevo.aparte.ai.skills.StoredPrivateData
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.analytics.AnalyticsPreferences
import com.dralevo.aparte.core.assets.InstalledModels
import com.dralevo.aparte.core.assets.ModelDownloader
import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.secrets.KeySealer
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.session.MeetingRetention
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.RetentionPeriod
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.storage.EgressKind
import com.dralevo.aparte.core.storage.NewEgress
import com.dralevo.aparte.core.storage.SqlLocalData
import com.dralevo.aparte.core.storage.SqlVoiceProfileStore
import com.dralevo.aparte.core.sync.CloudAccount
import com.dralevo.aparte.core.sync.CloudEvent
import com.dralevo.aparte.core.sync.CloudOutcome
import com.dralevo.aparte.core.sync.CloudRecord
import com.dralevo.aparte.core.sync.CloudSession
import com.dralevo.aparte.core.sync.CloudSync
import com.dralevo.aparte.core.sync.SyncEngine
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class PrivacySettingsTest {
    @TempDir
    lateinit var dir: File

    /** An iCloud account that is signed in and takes whatever is sent. */
    private class Cloud : CloudSync {
        override suspend fun open(state: ByteArray?) = CloudSession(CloudAccount.AVAILABLE, "user")
        override suspend fun fetch(onEvent: suspend (CloudEvent) -> Unit) = CloudOutcome.OK
        override suspend fun send(records: List<CloudRecord>, deletes: List<String>, onEvent: suspend (CloudEvent) -> Unit) = CloudOutcome.OK
        override suspend fun deleteZone() = CloudOutcome.OK
        override suspend fun close() {}
    }

    /**
     * Builds a data presenter for one test. The folder reports the size of notebook.db in the temp
     * dir, and the installer has no assets. The recorder, sync engine and erase callback are the
     * parts the tests vary.
     */
    private fun SettingsWorld.data(recorder: RecorderControl, sync: SyncEngine, erased: () -> Unit = {}) = DataPresenter(
        folder = object : DataFolder {
            override val path = dir.path
            override fun databaseBytes() = File(dir, "notebook.db").length()
            override fun reveal() {}
        },
        data = SqlLocalData(driver, database),
        connections = store,
        secrets = secrets,
        installer = ModelLocator(File(dir, "models")).let { ModelDownloader(it, InstalledModels(it), scope, assets = emptyList()) },
        meetings = meetings,
        control = recorder,
        scope = scope,
        onErased = erased,
        retention = MeetingRetention(meetings, store, clock),
        analytics = AnalyticsPreferences(store),
        sync = sync,
    )

    @Test
    fun `hidden names and custom terms are kept, private data found in memory is removed, usage is switched and the sharing log filtered`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val memory = UserMemory(MemoryFolder("MEMORY.md" to "Ana's address is ana@example.com"), w.store, w.clock).also { it.load() }
            val stored = StoredPrivateData(memory, Customizations(MemoryFolder(), MemoryFolder()), w.agents, w.clock)
            val privacy = PrivacyPresenter(PrivacyPreferences(w.store), stored, w.scope, localDetection = true)
            privacy.setHideNames(true)
            privacy.setCustomDraft("Projeto Girassol")
            // addCustom takes the current draft, so the draft has to be set first.
            privacy.addCustom()
            assertEquals(listOf("Projeto Girassol"), privacy.state.await { it.hideNames && it.custom.isNotEmpty() }.custom)
            privacy.removeCustom("Projeto Girassol")
            privacy.state.await { it.custom.isEmpty() }
            privacy.refresh()
            // The scan finds one item, and its source is memory.
            assertEquals(PrivateSource.MEMORY, privacy.state.await { it.scanned }.found.single().source)
            // Scrubbing memory rewrites the memory text itself, as the check on its contents below
            // shows.
            privacy.scrub(PrivateSource.MEMORY)
            privacy.state.await { it.scanned && it.found.isEmpty() }
            assertFalse("ana@example.com" in memory.state.value.text)

            // A sync engine given no cloud is what the pane treats as unsupported.
            val data = w.data(Recorder(), SyncEngine(w.driver, w.database, null, w.store, w.clock))
            data.setUsage(true)
            assertEquals(true, data.state.await { it.usage == true }.usage)
            data.setUsage(false)
            data.state.await { it.usage == false }

            for (kind in listOf(EgressKind.AI, EgressKind.ACCOUNT)) {
                // One egress record of each kind, so each filter has exactly one row to show.
                w.store.record(NewEgress("Local", null, "Weekly", kind.name, "model", 10, null, null, w.now, kind = kind))
            }
            val settings = SettingsPresenter(w.store, w.store, w.store, w.meetings, w.secrets, emptyMap(), w.clock, w.scope)
            // A new settings presenter starts filtered to AI, so only the AI record is listed.
            assertEquals(EgressKind.AI, settings.state.await { it.egress.isNotEmpty() }.egress.single().kind)
            // A null filter lists every kind, here both records.
            settings.setEgressFilter(null)
            settings.state.await { it.egress.size == 2 }
            settings.setEgressFilter(EgressKind.ACCOUNT)
            assertEquals(EgressKind.ACCOUNT, settings.state.await { it.egressFilter == EgressKind.ACCOUNT && it.egress.size == 1 }.egress.single().kind)
        }
    }

    @Test
    fun `the data folder is measured, sync asks consent where supported, retention confirms what it expires, and everything is erased`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val unsupported = w.data(Recorder(), SyncEngine(w.driver, w.database, null, w.store, w.clock))
            unsupported.refresh()
            assertTrue(unsupported.state.await { it.databaseBytes != null }.databaseBytes!! > 0)
            unsupported.setSync(true)
            // Without a cloud, switching sync on does not ask for consent.
            assertFalse(unsupported.state.await { it.sync != null }.syncConsent)

            val erased = MutableStateFlow(false)
            val recorder = Recorder()
            val data = w.data(recorder, SyncEngine(w.driver, w.database, Cloud(), w.store, w.clock)) { erased.value = true }
            // Sync support is found asynchronously, so the test waits for it before switching sync
            // on.
            data.state.await { it.sync?.supported == true }
            // With a cloud, switching on only asks for consent; sync is enabled after confirmSync
            // and once it is no longer busy.
            data.setSync(true)
            data.state.await { it.syncConsent }
            data.confirmSync()
            data.state.await { it.sync?.enabled == true && !it.syncBusy }

            w.meeting()
            // Moves the clock ten days ahead (10 × 86,400,000 ms), so the meeting is older than a
            // week.
            w.now += 10 * 86_400_000L
            data.chooseRetention(RetentionPeriod.WEEK)
            // Choosing a week does not expire anything yet: it first reports how many meetings
            // would go, here the one meeting.
            assertEquals(1, data.state.await { it.retentionChange != null }.retentionChange!!.meetings)
            data.confirmRetention()
            assertEquals(RetentionPeriod.WEEK, data.state.await { it.retention != null }.retention)

            // A connection whose key is in the secret store, so the erase can be seen to remove
            // both.
            w.connection(secretRef = "key-1")
            w.secrets.put(SecretRef("key-1"), "secret")
            recorder.snapshot.value = SessionSnapshot(state = RecordingState.Recording(MeetingId(1)))
            data.state.await { it.recording }
            // While recording, startErase does not open the confirmation.
            data.startErase()
            assertFalse(data.state.value.confirming)
            recorder.snapshot.value = SessionSnapshot()
            data.state.await { !it.recording }
            data.startErase()
            data.erase()
            // The pane shows the erase as done before the callback fires, which is why the flag is
            // awaited separately below.
            assertTrue(data.state.await { !it.erasing && it.erased }.erased)
            // The caller is told just after the pane shows the erase as done.
            erased.await { it }
            assertTrue(w.store.connections().isEmpty())
            assertNull(w.secrets.get(SecretRef("key-1")))
            assertTrue(w.meetings.observeMeetings().first().isEmpty())
        }
    }

    @Test
    fun `a voice profile is renamed and deleted`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val profiles = VoiceProfiles(SqlVoiceProfileStore(w.driver, w.database), KeySealer(w.secrets), w.clock)
            // Two profiles with different 192-value embeddings.
            profiles.save("Ana", FloatArray(192) { it / 192f }, 60_000)
            profiles.save("Bruno", FloatArray(192) { 1f - it / 192f }, 60_000)
            val voices = VoiceProfilesPresenter(profiles, w.scope)
            val ana = voices.state.await { it.profiles.size == 2 }.profiles.first { it.name == "Ana" }
            voices.startRename(ana)
            // Renaming to a name already in use leaves the rename open and sets the taken-name
            // error; the next rename then succeeds.
            voices.rename("Bruno")
            assertEquals(SettingsStrings.VOICE_NAME_TAKEN, voices.state.await { it.error != null }.error)
            voices.rename("Ana Souza")
            voices.state.await { s -> s.renaming == null && s.profiles.any { it.name == "Ana Souza" } }
            voices.startDelete(voices.state.value.profiles.first { it.name == "Ana Souza" })
            // Deleting takes two calls, startDelete and delete, and leaves only the other profile.
            voices.delete()
            assertEquals(listOf("Bruno"), voices.state.await { it.profiles.size == 1 }.profiles.map { it.name })
        }
    }
}
