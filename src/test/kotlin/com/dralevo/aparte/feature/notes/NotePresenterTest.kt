/*
 * Drives NotePresenter end to end against a NoteFixture's page repository, clock and scope: each
 * test creates a page, follows it, and waits on the state flow until it has loaded before acting
 * on it. Edits go through insertLines, replaceLines, edit and toggleTask, and they reach storage
 * later, after the save delay or on flush, so the tests poll the repository with eventually. Some
 * tests render NoteView in a Compose UI test to check keyboard moves and task rows. Others give
 * the presenter a printer, exporter, locks, attachments or audio and check what lands on disk, on
 * paper or in state.
 */
package com.dralevo.aparte.feature.notes

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import com.dralevo.aparte.ai.skills.EmbeddedTemplates
import com.dralevo.aparte.ai.skills.MemoryFolder
import com.dralevo.aparte.ai.skills.TemplateLibrary
import com.dralevo.aparte.app.desktop.DesktopNoteExport
import com.dralevo.aparte.app.desktop.DesktopNotePrinter
import com.dralevo.aparte.app.desktop.PageLockedNotes
import com.dralevo.aparte.app.desktop.PaperJob
import com.dralevo.aparte.app.desktop.VaultNoteLocks
import com.dralevo.aparte.app.desktop.VaultSecurity
import com.dralevo.aparte.app.desktop.mac.MacNoteAudio
import com.dralevo.aparte.app.desktop.mac.MacNotePrinter
import com.dralevo.aparte.app.desktop.mac.MacTouchId
import com.dralevo.aparte.core.secrets.NotePinResult
import com.dralevo.aparte.core.secrets.mac.SecureEnclaveKeys
import com.dralevo.aparte.core.secrets.vault.PinCost
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.SqlPageRepository
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import com.dralevo.aparte.ui.designsystem.Transfer
import java.io.File
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.io.TempDir

/**
 * runComposeUiTest is an experimental Compose test API, so the opt-in is needed for the whole
 * class.
 */
@OptIn(ExperimentalTestApi::class)
class NotePresenterTest {
    /**
     * JUnit gives each test method its own directory, and every fixture and output file is made
     * inside it, so no two tests share a database or files.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `a page made from a template is typed into line by line and reads back as markdown`() = runBlocking {
        // use closes the fixture when the block ends, even when an assertion throws partway
        // through.
        NoteFixture(dir).use { f ->
            val templates = TemplateLibrary(MemoryFolder("expenses.md" to EmbeddedTemplates.files.getValue("expenses.en.md")))
            val template = templates.all().single()
            // A 10 ms save delay lets the polls below see each edit reach the repository quickly.
            val note = NotePresenter(f.pages, f.clock, f.scope, saveDelayMs = 10)
            // create yields null when no page is made, and assertNotNull both fails the test in
            // that case and returns the non-null page.
            val page = assertNotNull(note.create(template.name, template.text))
            assertEquals(PageKind.EXPENSES, page.kind)
            note.follow(page.id)
            // follow loads the page asynchronously, and waiting for loaded makes the inserts below
            // apply to the loaded text.
            note.state.until { it.loaded }

            // "/todo" finds the to-do component; its syntax starts the line, and Enter continues the list.
            val task = SlashMenu.items(SlashMenu.query("/todo")!!, asks = false).first()
            assertEquals(SlashItem.Component(SlashKind.TASK), task)
            // Each insert is anchored on the line the previous one returned, so the heading, Milk
            // and Bread follow one another in order.
            var line = note.insertLines(page.id, null, SlashMenu.template(SlashKind.H2).text + "Shopping", tight = false)!!
            line = note.insertLines(page.id, line, SlashMenu.template(SlashKind.TASK).text + "Milk", tight = false)!!
            val next = SlashMenu.continuation("- [ ] Milk")!!
            // continuation turns "- [ ] Milk" into the prefix for the next item, and tight decides
            // whether the new item joins the list with no blank line between, which the expected
            // "- [ ] Milk\n- [x] Bread" needs.
            line = note.insertLines(page.id, line, next + "Bread", tight = SlashMenu.tight(next, "- [ ] Milk"))!!
            // A table template goes after the list, and its result is not kept because nothing is
            // inserted after it.
            note.insertLines(page.id, line, SlashMenu.template(SlashKind.TABLE).text, tight = false)
            // Waiting until storage matches the presenter's text means the toggle starts from
            // saved content.
            eventually { f.pages.text(page.id) == note.state.value.text }
            // line still holds the Bread line from the third insert, so Bread is the item that
            // becomes checked.
            note.toggleTask(line)
            // flush saves at once instead of waiting out the delay.
            note.flush()
            eventually { "- [x] Bread" in f.pages.text(page.id).orEmpty() }

            // A second presenter can only get the text from the repository, so this read proves
            // the markdown made the round trip through storage.
            val again = NotePresenter(f.pages, f.clock, f.scope)
            again.follow(page.id)
            val read = again.state.until { it.loaded }
            assertTrue("## Shopping\n\n- [ ] Milk\n- [x] Bread" in read.text, read.text)
            val blocks = read.document.blocks
            assertTrue(blocks.any { it.kind == BlockKind.H2 && it.plain == "Shopping" })
            // The two ITEM blocks are Milk and Bread, in that order, and only Bread was toggled.
            assertEquals(listOf(false, true), blocks.filter { it.kind == BlockKind.ITEM }.map { it.done })
            // A task row shows its box and its own text, not the box's action as text.
            runComposeUiTest {
                // The view gets the fixed state that was read, not a collected flow, because only
                // the first render is checked.
                setContent { ProvideMacTheme(MacTheme.of(dark = false)) { NoteView(read, again, onLink = {}) } }
                onNodeWithText("Milk").assertExists()
                onNodeWithText(NoteStrings.CHECK).assertDoesNotExist()
            }
            // The count is a lower bound, so extra header rows in the template text do not fail
            // it.
            assertTrue(blocks.count { it.kind == BlockKind.ROW && it.header } >= 2, "the template's table and the new one")
        }
    }

    @Test
    fun `the arrows on a new line go to the block above it and the block below it`() = runBlocking {
        NoteFixture(dir).use { f ->
            val note = NotePresenter(f.pages, f.clock, f.scope)
            // The page has a heading and two paragraphs, Milk and Bread, for the arrow keys to
            // move between.
            val page = assertNotNull(note.create("Plan", "# Plan\n\nMilk\n\nBread\n"))
            note.follow(page.id)
            note.state.until { it.loaded }
            runComposeUiTest {
                // collectAsState makes the view recompose after each key as the presenter's state
                // changes.
                setContent { ProvideMacTheme(MacTheme.of(dark = false)) { NoteView(note.state.collectAsState().value, note, onLink = {}) } }
                // Focus is requested again before every key so that each press goes to the editor
                // field.
                fun press(key: Key) = onNodeWithTag(NoteTags.EDITOR).requestFocus().performKeyInput { pressKey(key) }
                // Enter on "Milk" opens a new line after it; up goes back to "Milk", not to the note's last block.
                onNodeWithTag(NoteTags.block(2)).performClick()
                press(Key.Enter)
                press(Key.DirectionUp)
                onNodeWithTag(NoteTags.EDITOR).assertTextEquals("Milk")
                // Down from a new line after "Milk" goes on to "Bread".
                press(Key.Enter)
                press(Key.DirectionDown)
                onNodeWithTag(NoteTags.EDITOR).assertTextEquals("Bread")
            }
        }
    }

    @Test
    fun `a table's formulas compute, and compute again when a cell changes`() = runBlocking {
        NoteFixture(dir).use { f ->
            val note = NotePresenter(f.pages, f.clock, f.scope, saveDelayMs = 10)
            // The Pens row's =Qty*Price gives 3 * 2 = 6, and the last row's =SUM(Total) adds the
            // Total column, which is also 6.
            val text = "# Costs\n\n| Item | Qty | Price | Total |\n|---|---|---|---|\n| Pens | 3 | 2 | =Qty*Price |\n| | | | =SUM(Total) |\n"
            val page = assertNotNull(note.create("Costs", text))
            note.follow(page.id)
            val loaded = note.state.until { it.loaded }
            // shown computes formula results for display; the last cell of each non-header row is
            // its Total.
            fun totals(state: NoteUiState) = NoteFormulas.shown(state.document, state.text, 2026).blocks
                .filter { it.kind == BlockKind.ROW && !it.header }.map { it.cells.last().text }
            assertEquals(listOf("6", "6"), totals(loaded))

            note.replaceLines(page.id, 4, 4, "| Pens | 5 | 2 | =Qty*Price |")
            // Waiting for the new cell in the text means the formulas are computed again on the
            // changed document.
            val changed = note.state.until { "| 5 |" in it.text }
            assertEquals(listOf("10", "10"), totals(changed))
        }
    }

    @Test
    fun `a page exports as markdown and prints through the fallback printer with its formulas computed`() = runBlocking {
        NoteFixture(dir).use { f ->
            val out = File(dir, "out").apply { mkdirs() }
            // The paper job records the job name and the content the fallback printer sends it, so
            // the test can read both.
            val job = PaperJob()
            val note = NotePresenter(
                f.pages, f.clock, f.scope,
                printer = MacNotePrinter(DesktopNotePrinter(jobs = { job })),
                exporter = DesktopNoteExport { File(out, it) },
            )
            // {=2*150} is an inline formula, so both the export and the print should read "Total:
            // 300".
            val page = assertNotNull(note.create("Trip: Lisbon", "# Trip: Lisbon\n\n- Tickets\n\nTotal: {=2*150}\n"))
            note.follow(page.id)
            note.state.until { it.loaded }

            note.export()
            // Running an empty task on the Swing event thread waits for the tasks queued there
            // before it, so the export has finished before the file is read.
            SwingUtilities.invokeAndWait {}
            // The colon in the title becomes a space in the file name, which leaves two spaces
            // between the words.
            val saved = File(out, "Trip  Lisbon.md").readText()
            assertTrue("Total: 300" in saved, saved)

            // The paper shows the HTML the presenter made, with its heading and computed total.
            note.print()
            // Printing finishes asynchronously, so the job's content is polled.
            eventually { job.shows("Total: 300") }
            // The job name keeps the title as it is, colon included.
            assertEquals("Trip: Lisbon", job.jobName)
            assertTrue(job.shows("Trip: Lisbon"))
        }
    }

    @Test
    fun `a note locks under its PIN, opens with it again, and refuses a wrong one`() = runBlocking {
        NoteFixture(dir).use { f ->
            val vault = f.protection.vault
            // The vault and its key bytes come from the fixture's protection, and the TEST PIN
            // cost is used for both the security and the locks.
            val security = VaultSecurity(vault, f.protection.key.bytes, MacTouchId, PinCost.TEST)
            val locks = VaultNoteLocks(vault, security.state, f.scope, SecureEnclaveKeys, PinCost.TEST, notes = PageLockedNotes(f.pages))
            // create sets the PIN that the note lock and unlock below must match.
            assertEquals(NotePinResult.DONE, locks.create("4821"))
            locks.lockAll()
            val note = NotePresenter(f.pages, f.clock, f.scope, attachments = f.attachments, locks = locks)
            val page = assertNotNull(note.create("Diary", "# Diary\n\nSecret plans\n"))
            note.follow(page.id)
            note.state.until { it.loaded }

            // Locking asks for the PIN first, then seals the page on disk.
            note.lockNote()
            note.state.until { it.prompt == LockPrompt.LOCK }
            note.submitPin("4821")
            note.state.until { it.locked && it.prompt == null }
            // rawText reads what is stored, and the plain words must not appear in it once the
            // page is sealed.
            assertFalse("Secret plans" in f.pages.rawText(page.id).orEmpty())

            // The toolbar offers no attaching on a locked note, and a drop doesn't attach either.
            note.drop(Transfer(listOf(File(dir, "scan.pdf").apply { writeBytes(ByteArray(64)) }.path)))
            // withTimeoutOrNull gives null when no attachment shows up within a second, so a null
            // result means the drop attached nothing.
            val attached = withTimeoutOrNull(1_000) { eventually { f.files.attachments(page.uid).list().orEmpty().isNotEmpty() } }
            assertNull(attached, "no file lands beside the locked note")

            // Locking the session hides the text; a wrong PIN is refused and the note stays hidden.
            // The vault's lock state follows the unlock before the session locks again.
            locks.state.until { it.unlocked }
            note.lockAgain()
            note.state.until { it.hidden && it.text.isEmpty() }
            // openLocked asks for the PIN again; the first answer is wrong on purpose.
            note.openLocked()
            note.submitPin("0000")
            // A wrong PIN shows up as a lockError, and the note must stay hidden after it.
            val refused = note.state.until { it.lockError != null }
            assertTrue(refused.hidden)
            note.submitPin("4821")
            val open = note.state.until { it.loaded && !it.hidden }
            assertTrue("Secret plans" in open.text)
        }
    }

    @Test
    fun `a re-read of the page that overlaps an edit being saved does not bring the old text back`() = runBlocking {
        NoteFixture(dir).use { f ->
            // The pages on a lane of their own, as the desktop module puts them on the database lane.
            val pages = SqlPageRepository(f.driver, Dispatchers.IO.limitedParallelism(1), f.files)
            val note = NotePresenter(pages, f.clock, f.scope)
            val page = assertNotNull(note.create("Plan", "# Plan\n"))
            note.follow(page.id)
            note.state.until { it.loaded }
            val shown = mutableListOf<String>()
            // An Unconfined collector records each text in the thread that emits it, and the list
            // is synchronized because emissions can come from more than one thread.
            val watch = launch(Dispatchers.Unconfined) { note.state.collect { synchronized(shown) { shown += it.text } } }
            // On the presenter's thread, as the page list's update starts a re-read: once before an edit is
            // flushed, once while its save runs.
            suspend fun typed(text: String, calls: () -> Unit) {
                // f.single is the presenter's thread, so the refresh and the edit run there in the
                // order given.
                withContext(f.single) { calls() }
                eventually { pages.text(page.id) == text }
                note.state.until { it.text == text }
            }
            // In the first case the re-read starts before the edit and the flush.
            typed("# Plan\n\nMilk\n") { note.refresh(page.id); note.edit("# Plan\n\nMilk\n"); note.flush() }
            // In the second case the re-read starts after the flush, while the save may still be
            // running.
            typed("# Plan\n\nMilk, bread\n") { note.edit("# Plan\n\nMilk, bread\n"); note.flush(); note.refresh(page.id) }
            // Collection stops before the list is compared, so no later emission can change it.
            watch.cancelAndJoin()
            // Any stale re-read would put an older text between the newer ones, and the list would
            // no longer match these three in order.
            assertEquals(listOf("# Plan\n", "# Plan\n\nMilk\n", "# Plan\n\nMilk, bread\n"), shown, "no edit is undone meanwhile")
        }
    }

    @Test
    fun `an audio clip that can't be played reports its failure on its block`() = runBlocking {
        NoteFixture(dir).use { f ->
            // Without the macOS media bridge no clip opens, as a file the player can't read doesn't.
            val audio = MacNoteAudio(f.attachments::localFile)
            val note = NotePresenter(f.pages, f.clock, f.scope, audio = audio)
            val page = assertNotNull(note.create("Voice", "# Voice\n\n![[memo.m4a]]\n"))
            // The attached memo is 64 zero bytes, which is not an audio file any player can open.
            f.attachments.add(page.id, listOf(File(dir, "memo.m4a").apply { writeBytes(ByteArray(64)) }.path))
            note.follow(page.id)
            note.state.until { it.loaded }
            // audioPlayer is nullable, and with an audio source given it must be present.
            val player = assertNotNull(note.audioPlayer)
            val key = AudioKey(page.id, "memo.m4a")
            // prepare fills the tracks map asynchronously, so the test waits for the key's entry
            // and then expects it to be marked failed.
            player.prepare(key)
            assertTrue(player.tracks.until { it[key] != null }.getValue(key).failed)
        }
    }
}
