/*
 * Seeds a data folder with scripted meetings, pages and audit records and starts the app in fake
 * mode over it. seeded runs the seeder, checks that its report counts match the script, and starts
 * the rig with fake English launch options. The first test waits for the library to list the
 * seeded meetings, then flushes the audit queue and expects stored AI records. The second test
 * checks that the command guide names every AppCommand. It then wires ChatCommands to the library,
 * the main window, the recorder phase and the menu dispatcher, and runs three commands: open a
 * meeting, start a transcription, and create a folder.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.AppCommand
import com.dralevo.aparte.ai.skills.AppCommandCall
import com.dralevo.aparte.ai.skills.AppCommandResult
import com.dralevo.aparte.ai.skills.AppCommandText
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.eventually
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.menus
import com.dralevo.aparte.app.desktop.DesktopRig.Companion.stop
import com.dralevo.aparte.app.desktop.fake.FakeAudit
import com.dralevo.aparte.app.desktop.fake.FakeContent
import com.dralevo.aparte.app.desktop.fake.FakeMode
import com.dralevo.aparte.app.desktop.fake.FakeSeed
import com.dralevo.aparte.core.audit.AuditLog
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.common.AppLanguage
import com.dralevo.aparte.feature.library.LibraryPresenter
import com.dralevo.aparte.feature.library.LibrarySection
import com.dralevo.aparte.feature.recorder.RecorderPresenter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The fake corpus the seeder writes, opened by the fake start. */
class FakeCorpusTest {
    @TempDir
    lateinit var root: File

    /**
     * A single timestamp is shared by the seeder and the audit seeder, so both build their records
     * relative to the same moment.
     */
    private val now = System.currentTimeMillis()

    private fun seeded(): Koin {
        // The seeder writes into directories derived from root, with a home directory inside root
        // as well, before any container opens them.
        val report = FakeSeed.run(FakeMode.directories(root.path, home = File(root, "home").path), AppLanguage.EN, now)
        assertEquals(FakeContent.script.meetings.size, report.meetings)
        assertEquals(FakeContent.script.pages.size, report.pages)
        // Launch options with fake set make the rig start in fake mode over the seeded folder.
        return DesktopRig(root, LaunchOptions(fake = AppLanguage.EN)).start()
    }

    /**
     * Rows from all library sections are merged and deduplicated by id. For example, two sections
     * that both list meeting m1 count it once.
     */
    private fun meetings(library: LibraryPresenter) = library.state.value.sections.flatMap(LibrarySection::rows).distinctBy { it.id }

    @Test
    fun theSeederFillsADataFolderWithItsMeetingsPagesAndAuditRecords() {
        val koin = seeded()
        FakeAudit(AppLanguage.EN, now).seed(koin.get<AuditLog>())
        val library = koin.get<LibraryPresenter>()
        // Polls until the library lists at least as many distinct meetings as the script holds.
        eventually("the seeded meetings") { meetings(library).size >= FakeContent.script.meetings.size }
        val queue = koin.get<AuditQueue>()
        // flush is called so that queued audit records reach the store before it is read.
        runBlocking { queue.flush() }
        // aiSince(0) reads AI records from time zero on, so any seeded AI record counts.
        assertTrue(runBlocking { queue.store.value!!.aiSince(0) }.isNotEmpty())
        stop(koin)
    }

    @Test
    fun theChatsAppCommandsOpenAMeetingAndStartARecordingAndTheGuideListsThem() {
        val guide = ChatCommands.guideText()
        // Every command id must appear right after a backtick in the guide text; the id doubles as
        // the failure message.
        AppCommand.entries.forEach { assertTrue("`${it.id}" in guide, it.id) }

        val koin = seeded()
        val library = koin.get<LibraryPresenter>()
        val recorder = koin.get<RecorderPresenter>()
        val mainWindow = MainWindowState()
        val dispatcher = menus(koin, koin.get<AppWindows>(), mainWindow)
        val commands = koin.get<ChatCommands>()
        // The target connects chat commands to the library, the main window, the recorder's
        // current phase and the menu dispatcher, which runs against NoWindow.
        commands.target = DesktopCommandTarget(
            library, mainWindow, { recorder.state.value.phase },
            { command -> dispatcher.dispatch(command, NoWindow) }, { }, { false },
        )
        eventually("the seeded meetings") { meetings(library).isNotEmpty() }
        val meeting = meetings(library).first()

        // The meeting is looked up by its title, taken from the first listed row.
        val opened = runBlocking { commands.run(AppCommandCall(AppCommand.OPEN_MEETING, mapOf("title" to meeting.title))) }
        assertIs<AppCommandResult.Done>(opened)
        eventually("the meeting opened") { library.state.value.selected == meeting.id }
        // With the seeded provider known, a new recording asks first.
        eventually("the seeded provider") { recorder.state.value.providerReady }
        assertIs<AppCommandResult.Done>(runBlocking { commands.run(AppCommandCall(AppCommand.START_TRANSCRIPTION)) })
        eventually("the new recording's ask") { recorder.state.value.asking }
        // The command is parsed from its text form, and single throws unless exactly one call is
        // extracted.
        runBlocking { commands.run(AppCommandText.extract("""<command name="new_folder" name="Lantern"/>""").calls.single()) }
        eventually("the named folder") { library.state.value.groups.any { it.name == "Lantern" } }
        stop(koin)
    }

    /**
     * The dispatcher needs a WindowControl, and none of this test's commands act on a window, so
     * every action does nothing.
     */
    private object NoWindow : WindowControl {
        override fun close() = Unit
        override fun minimize() = Unit
        override fun toggleZoom() = Unit
        override fun toggleFullScreen() = Unit
    }
}
