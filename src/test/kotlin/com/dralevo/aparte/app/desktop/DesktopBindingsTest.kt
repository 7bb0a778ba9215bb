/*
 * Starts the desktop's full Koin graph through DesktopRig on a temporary folder and checks how
 * presenters and repositories act on each other. It covers library rows disappearing while a page
 * files a meeting, model removal leaving bundled files, feature flags taking a system property
 * override, and a prepared meeting recording into its folder. Presenters update on their own
 * dispatchers, so each step polls with eventually. Each test ends with stop, and tests that set
 * system properties clear them in finally.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.eventually
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.stop
import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.assets.SpeechModels
import com.dralevo.aparte.core.flags.FeatureFlag
import com.dralevo.aparte.core.flags.FeatureFlags
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.session.RecordingSession
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.silence
import com.dralevo.aparte.core.session.wav
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NewConnection
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.PageRepository
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.notes.NoteLinks
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DesktopBindingsTest {
    /**
     * JUnit supplies a fresh directory for each test.
     */
    @TempDir
    lateinit var root: File

    @Test
    fun aMeetingFiledIntoAPageLeavesTheLibraryListAndComesBackWhenThePageGoes() {
        val koin = DesktopRig(root).start()
        val meetings = koin.get<MeetingRepository>()
        val pages = koin.get<PageRepository>()
        val library = koin.get<LibraryPresenter>()
        val now = System.currentTimeMillis()
        val id = runBlocking {
            // A finished meeting from a minute ago, which the library should list.
            meetings.create(now - 60_000, LanguageHint.EN, "Standup", status = MeetingStatus.DONE)
        }
        eventually("the meeting listed") { library.state.value.row(id) != null }
        val uid = runBlocking { meetings.uid(id) }!!
        // The page body embeds a link to the meeting by its uid, and that link files the meeting
        // into Notes.
        val page = runBlocking { pages.create("Week", PageKind.PLAIN, null, NoteLinks.embed("Standup", uid) + "\n", now) }!!
        // loaded is checked as well, so a list that has not loaded yet, and so has no row, does
        // not pass early.
        eventually("the meeting filed into Notes") { library.state.value.loaded && library.state.value.row(id) == null }
        // Deleting the page removes the only link, so the meeting returns to the list.
        runBlocking { pages.delete(page.id) }
        eventually("the meeting back") { library.state.value.row(id) != null }
        stop(koin)
    }

    @Test
    fun verifyingAndRemovingTheSpeechModelsLeavesTheBundledTreeAlone() {
        val bundled = File(root, "bundled")
        val model = SpeechModels.downloads.first()
        // One path in the bundled tree for each file of the first downloadable model, under its
        // kind's folder and its name.
        val files = model.files.map { File(bundled, "${model.kind.folder}/${model.name}/${it.name}") }
        files.forEach { it.parentFile.mkdirs(); it.writeText("placeholder") }
        // Points the model locator at the bundled tree.
        System.setProperty(ModelLocator.BUNDLED_PROPERTY, bundled.path)
        try {
            val koin = DesktopRig(File(root, "data")).start()
            val installer = koin.get<ModelInstaller>()
            runBlocking { installer.verify(); installer.remove() }
            // After verify and remove, every bundled file must still exist.
            assertTrue(files.all { it.isFile })
            stop(koin)
        } finally {
            System.clearProperty(ModelLocator.BUNDLED_PROPERTY)
        }
    }

    @Test
    fun theStoreBuildsFlagsTakeALocalOverrideAndKeepTheStoreDefaultsOtherwise() {
        // A property named "aparte." plus the flag key acts as the local override.
        System.setProperty("aparte.${FeatureFlag.CALENDAR.key}", "true")
        try {
            val koin = DesktopRig(root).start()
            val flags = koin.get<FeatureFlags>()
            assertTrue(flags.enabled(FeatureFlag.CALENDAR))
            // A flag with no override keeps the store's default, which this test expects to be
            // off.
            assertFalse(flags.enabled(FeatureFlag.VOICE_RECOGNITION))
            stop(koin)
        } finally {
            System.clearProperty("aparte.${FeatureFlag.CALENDAR.key}")
        }
    }

    @Test
    fun aNewMeetingIsPreparedInTheAskedFolderAndItsStartRecordsIntoIt() {
        // Three seconds of silence written as the system track, in the folder that
        // CAPTURE_DIR_PROPERTY points capture at.
        wav(File(File(root, "call").apply { mkdirs() }, "1-system.wav"), silence(3.0))
        System.setProperty(CAPTURE_DIR_PROPERTY, File(root, "call").path)
        System.setProperty(ModelLocator.BUNDLED_PROPERTY, File("stubs/models").absolutePath)
        try {
            val koin = DesktopRig(File(root, "data")).start()
            val meetings = koin.get<MeetingRepository>()
            val recorder = koin.get<RecorderPresenter>()
            val library = koin.get<LibraryPresenter>()
            val now = System.currentTimeMillis()
            val group = runBlocking {
                // A connection is added so the recorder can report a provider as ready.
                koin.get<ConnectionRepository>().add(NewConnection(ProviderKind.OPENAI_COMPATIBLE.name, "Local", "http://localhost:9/v1", "local", emptyList(), null, now, now))
                koin.get<MeetingGroupRepository>().create("Board", now)!!
            }
            // newMeeting needs a ready provider and at least one folder in the recorder's state.
            eventually("a provider and the folder") { recorder.state.value.providerReady && recorder.state.value.groups.isNotEmpty() }
            // Choosing a folder first puts the recorder into asking; prepareMeeting then creates
            // the meeting and selects it in the library.
            recorder.newMeeting(group)
            assertTrue(recorder.state.value.asking)
            recorder.prepareMeeting()
            eventually("the prepared meeting opened") { library.state.value.selected != null }
            val id = library.state.value.selected!!
            assertEquals(group, runBlocking { meetings.meeting(id) }!!.groupId)
            // Title, context and prep are set on the prepared meeting before it starts.
            runBlocking { meetings.renameMeeting(id, "Roadmap"); meetings.setContext(id, "For the board"); meetings.setPrep(id, "Open with the numbers") }

            // startPlanned fills the setup form from the meeting's name and context.
            recorder.startPlanned(id)
            eventually("the form filled from the meeting") { recorder.state.value.inSetup }
            assertEquals(listOf("Roadmap", "For the board"), recorder.state.value.let { listOf(it.name, it.context) })
            recorder.start()
            val session = koin.get<RecordingSession>()
            eventually("the recording") { session.snapshot.value.state == RecordingState.Recording(id) }
            val started = runBlocking { meetings.meeting(id) }!!
            // Starting the recording clears the planned mark and keeps the prep text.
            assertFalse(started.planned)
            assertEquals("Open with the numbers", started.prep)
            recorder.stop()
            // The test waits until the session is no longer active before stopping the graph.
            eventually("the recording stopped") { !session.snapshot.value.state.active }
            stop(koin)
        } finally {
            System.clearProperty(CAPTURE_DIR_PROPERTY)
            System.clearProperty(ModelLocator.BUNDLED_PROPERTY)
        }
    }
}
