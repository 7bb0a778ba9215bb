/*
 * Tests the library features against a notebook opened through NoteFixture: word search over
 * meetings and pages, a general chat that searches again when the model's answer asks for it, and
 * importing markdown files as pages. The library helper seeds one meeting with a single segment
 * and two pages, and returns the meeting id and the id of the page that should match. Each test
 * waits on the state flows with until or eventually, since saves and answers finish on the
 * fixture's scope.
 */
package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.EverythingAsk
import com.dralevo.aparte.app.desktop.DiskMarkdownFiles
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.storage.NewSegment
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.SqlNoteIndexStore
import com.dralevo.aparte.feature.library.LibraryPresenter
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import localai.LocalAiServer
import org.junit.jupiter.api.io.TempDir

/** Search across notes and meetings, the general chat over it, and markdown brought in as pages. */
class LibraryTest {
    @TempDir
    lateinit var dir: File

    private suspend fun NoteFixture.library(): Pair<MeetingId, Long> {
        val meeting = meetings.create(1_000L, LanguageHint.EN, "Weekly")
        meetings.appendSegment(meeting, NewSegment(0, 400, "We approved the budget", emptyList(), SourceKind.MICROPHONE))
        // This page lacks the search word, so it must never appear among the hits.
        pages.create("Paint", PageKind.PLAIN, null, "# Paint\n\nThe wall paint is blue", 1_100L)
        // pages.create can return null, hence the assertion; this page holds the word the searches
        // look for.
        return meeting to pages.create("Plan", PageKind.PLAIN, null, "# Plan\n\nKeep the budget under ten", 1_200L)!!.id
    }

    @Test
    fun `search finds a note and a meeting by a word in them`() = runBlocking {
        NoteFixture(dir).use { f ->
            val (meeting, page) = f.library()
            // The index shares the fixture's single-threaded dispatcher, so its writes line up in
            // order with the page writes.
            val index = SqlNoteIndexStore(f.driver, f.single)
            val search = EverythingSearch(f.meetings, f.pages, f.format, index, NoteIndexer(f.pages, index, f.attachments))
            val sources = search.find("budget").map { it.source }
            // A meeting hit comes back as a Moment and a page hit as a Line, and each is matched
            // by its id.
            assertTrue(sources.any { it is FoundSource.Moment && it.meetingId == meeting }, sources.toString())
            assertTrue(sources.any { it is FoundSource.Line && it.pageId == page }, sources.toString())
            // Rules out every other page, so the paint page must not match.
            assertTrue(sources.none { it is FoundSource.Line && it.pageId != page })
        }
    }

    @Test
    fun `the general chat searches again when the model asks, and cites what the later round found`() = runBlocking {
        NoteFixture(dir).use { f ->
            LocalAiServer().use { server ->
                val ai = NoteAi(f, server)
                ai.connect()
                val (meeting, plan) = f.library()
                // This search is built without the index used in the test above.
                val search = EverythingSearch(f.meetings, f.pages, f.format)
                val chat = GeneralChat(
                    EverythingAsk(ai.store, ai.providers, f.clock), search, ai.store, ai.store, f.clock, f.format, f.scope,
                    queries = LibraryQueries(f.meetings, f.pages, search = search, format = f.format),
                )
                // The chat can only send once it sees a connection and a chosen model.
                chat.state.until { it.connected && it.model != null }
                // The stand-in answers with the words it was sent, so the question carries the
                // model's request for a second search.
                chat.suggest("""paint <query name="search" text="budget"></query>""")
                val entry = chat.state.until { !it.busy && it.entries.singleOrNull()?.pending == false }.entries.single()
                // Two sends: the first answer carries the search request, and the chat asks again
                // with what that search found.
                assertEquals(2, entry.sends, entry.toString())
                // The second round's passages, the meeting and the plan, are what the answer cites.
                val cited = entry.citations.map { it.source }
                assertTrue(cited.any { it is FoundSource.Moment && it.meetingId == meeting }, cited.toString())
                assertTrue(cited.any { it is FoundSource.Line && it.pageId == plan }, cited.toString())
                // Two recorded steps, matching the two sends.
                assertEquals(2, entry.steps.size, entry.steps.toString())
            }
        }
    }

    @Test
    fun `markdown files come in as pages with their pictures attached, and the import undoes`() = runBlocking {
        NoteFixture(dir).use { f ->
            val folder = File(dir, "export").apply { mkdirs() }
            File(folder, "photo.png").writeBytes(byteArrayOf(1, 2, 3))
            // The text starts with a byte-order mark and uses CRLF line ends; the later startsWith
            // check expects both to be gone.
            val trip = File(folder, "Trip.md").apply { writeText("\uFEFF# Lisbon trip\r\n\r\n![view](photo.png)\r\n- [ ] Tickets\r\n") }
            // The journal date is fixed so that the footer text is predictable.
            val importer = MarkdownImporter(f.pages, f.attachments, DiskMarkdownFiles(), f.clock, currentJournalDate = { "2026-01-01" })
            // The library takes the drop; only the markdown file is imported, and it can be undone.
            val library = LibraryPresenter(f.meetings, f.clock, f.format, f.scope, pages = f.pages, imports = importer)
            // Both the markdown file and the picture are dropped, yet the notice counts one file,
            // so the png is attached rather than imported as a page.
            assertTrue(library.importFiles(listOf(trip.path, File(folder, "photo.png").path), null))
            val notice = assertNotNull(library.state.until { it.imported != null }.imported)
            assertEquals(1, notice.files)
            val page = assertNotNull(f.pages.page(notice.pages.single()))
            assertEquals(listOf<Byte>(1, 2, 3), f.attachments.bytes(page.id, "photo.png")?.toList())
            assertEquals("Lisbon trip", page.title)
            val text = f.pages.text(page.id).orEmpty()
            // The image link becomes a wiki-style embed, line ends become LF, and after a blank
            // line a footer follows that starts with an underscore.
            assertTrue(text.startsWith("# Lisbon trip\n\n![[photo.png]]\n- [ ] Tickets\n\n_"), text)
            // The footer names the source file and the journal date.
            assertTrue("Trip.md" in text && "2026-01-01" in text, text)

            library.undoImport()
            // Undo removes the page asynchronously, so the test polls until the page is gone.
            eventually { f.pages.page(page.id) == null }
        }
    }
}
