/*
 * Runs LibraryPresenter end to end on a real encrypted SQLite notebook in a per-test temporary
 * directory, with a fixed clock and UTC formatting. Each test seeds meetings, folders and pages
 * through the Sql repositories, builds a presenter, calls its actions, and then waits with until
 * for a published state that is loaded and matches. titles flattens the node list into indented
 * strings, so a whole layout can be compared in one assertion. Every repository shares one driver.
 * close shuts that driver only after it has cancelled and joined the presenter scope's jobs.
 */
package com.dralevo.aparte.feature.library

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.core.common.FixedTimeFormat
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.MeetingTypeOption
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.InterruptedRecovery
import com.dralevo.aparte.core.session.MeetingRetention
import com.dralevo.aparte.core.session.RetentionPeriod
import com.dralevo.aparte.core.storage.EncryptedDatabase
import com.dralevo.aparte.core.storage.InterviewPlan
import com.dralevo.aparte.core.storage.MemoryPageFiles
import com.dralevo.aparte.core.storage.NewSegment
import com.dralevo.aparte.core.storage.PageKind
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.SqlInterviewPlanRepository
import com.dralevo.aparte.core.storage.SqlMeetingGroupRepository
import com.dralevo.aparte.core.storage.SqlMeetingRepository
import com.dralevo.aparte.core.storage.SqlPageRepository
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import java.io.File
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.TimeZone
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class LibraryTest {
    /**
     * JUnit sets a fresh directory before each test, so every test starts from an empty notebook
     * file.
     */
    @TempDir
    lateinit var dir: File

    // The presenters run on one thread, as they do on the app's UI thread.
    private val ui = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failing presenter coroutine from cancelling its siblings; close
     * cancels and joins the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + ui)
    private val io = Dispatchers.IO
    /**
     * Lazy, so the file is opened only on first use, after JUnit has injected dir; every
     * repository below shares this one driver.
     */
    private val driver by lazy { EncryptedDatabase.open(File(dir, "notebook.db").path, ByteArray(32) { 7 }) }
    private val meetings by lazy { SqlMeetingRepository(driver, io) }
    private val groups by lazy { SqlMeetingGroupRepository(driver, io) }
    /**
     * Page bodies go to MemoryPageFiles, while page rows live in the same database as the
     * meetings.
     */
    private val pages by lazy { SqlPageRepository(driver, io, MemoryPageFiles()) }
    private val plans by lazy { SqlInterviewPlanRepository(driver, io) }
    /**
     * Meetings the presenter must leave out of its list; the tests change it to hide and restore a
     * row without touching storage.
     */
    private val hidden = MutableStateFlow(emptySet<MeetingId>())

    // Wednesday 2025-03-05, 15:00 UTC.
    private val now = Instant.parse("2025-03-05T15:00:00Z").toEpochMilli()
    /**
     * Every start time and duration here is in milliseconds, so one hour is 3_600_000.
     */
    private val hour = 3_600_000L
    /**
     * Only the first option carries the interview flag, which is what makes a meeting count as an
     * interview in the type test.
     */
    private val types = listOf(MeetingTypeOption("interview", "Interview", interview = true), MeetingTypeOption("sync", "Sync"))

    /**
     * Order matters: cancelAndJoin lets in-flight presenter writes finish or stop before the
     * driver they use is closed.
     */
    @AfterTest
    fun close() {
        // Writes still running finish before the database closes.
        runBlocking { scope.coroutineContext[Job]!!.cancelAndJoin() }
        (driver as JdbcSqliteDriver).close()
    }

    /**
     * searchDelayMs = 0 publishes query results without a debounce wait, and the clock always
     * returns now, so section headings are stable.
     */
    private fun library() = LibraryPresenter(
        meetings, { now }, FixedTimeFormat(TimeZone.UTC), scope, searchDelayMs = 0, types = { types },
        plans = plans, groups = groups, pages = pages, hidden = hidden,
    )

    /**
     * Returns the first state that is loaded and passes check, failing after 10 seconds; a
     * StateFlow hands over its current value first, so a state that is already reached returns at
     * once.
     */
    private suspend fun LibraryPresenter.until(check: (LibraryUiState) -> Boolean): LibraryUiState =
        withTimeout(10_000) { state.first { it.loaded && check(it) } }

    /**
     * Builds a finished meeting: one 0–400 ms microphone segment, then DONE with its end at start
     * + 1_800_000 and a duration of 1_800_000.
     */
    private suspend fun meeting(title: String, start: Long, groupId: Long? = null, said: String = "Hello"): MeetingId =
        meetings.create(start, LanguageHint.EN, title, groupId = groupId).also { id ->
            meetings.appendSegment(id, NewSegment(0, 400, said, emptyList(), SourceKind.MICROPHONE))
            // The meeting is finished after its segment is written, so the stored text is present
            // when the presenter loads it.
            meetings.finish(id, MeetingStatus.DONE, start + hour / 2, hour / 2)
        }

    /**
     * Headings become "# title", folders become "[name]" indented two spaces per depth, and items
     * are indented by their depth; Weekly inside Design inside Projects comes out as "    Weekly".
     */
    private fun LibraryUiState.titles(): List<String> = nodes.map { node ->
        when (node) {
            is LibraryNode.Heading -> "# ${node.title}"
            is LibraryNode.Folder -> "${"  ".repeat(node.header.depth)}[${node.header.name}]"
            is LibraryNode.Item -> "  ".repeat(node.depth) + when (val entry = node.entry) {
                is LibraryEntry.MeetingEntry -> entry.row.title
                is LibraryEntry.PageEntry -> entry.row.title
            }
        }
    }

    @Test
    fun `folders nest before the dated sections, and search finds meetings, passages and pages`() = runBlocking(ui) {
        // create returns a nullable id, hence the !!.
        val projects = groups.create("Projects", now)!!
        // Weekly sits two folders deep, and its words contain "budget", so the search below can
        // match a passage in it.
        groups.create("Design", now, parentId = projects)!!.also { meeting("Weekly", now - hour, it, said = "We approved the budget") }
        meeting("Standup", now - 3 * hour)
        // At 40 days back, Retro falls into a month section and not into Today.
        meeting("Retro", now - 40 * 24 * hour)
        // The page body also contains "budget", so the same query returns it in the page results.
        pages.create("Paint plan", PageKind.PLAIN, null, "Buy paint within the budget", now - 2 * hour)
        val library = library()

        // The 8 nodes are two folders, Weekly, the Today heading, Paint plan, Standup, a month
        // heading and Retro; Weekly is filed in a folder, so it appears only there and not under
        // Today.
        val state = library.until { it.nodes.size == 8 }
        assertEquals(
            listOf("[Projects]", "  [Design]", "    Weekly", "# ${LibraryStrings.TODAY}", "Paint plan", "Standup", "# ${LibraryStrings.month(1, null)}", "Retro"),
            state.titles(),
        )
        // Projects holds no meeting directly, so its total of 1 counts Weekly from the nested
        // Design folder.
        assertEquals(1, state.header(projects)!!.total)

        library.query("budget")
        // until does not return the state from before the query, because that state still has
        // results null, not a non-empty list.
        val found = library.until { it.results?.isNotEmpty() == true }
        assertEquals(listOf("Weekly"), found.results!!.map { it.title })
        assertTrue(found.results!!.single().snippet!!.contains("budget"))
        // The pane shows the passage with its hit highlighted, not the query's marker characters.
        runComposeUiTest {
            setContent { ProvideMacTheme(MacTheme.of(dark = false)) { LibraryPane(found, library) } }
            onNodeWithText("We approved the budget").assertExists()
        }
        // Pages are listed apart from meetings, in pageResults.
        assertEquals(listOf("Paint plan"), found.pageResults!!.map { it.title })
        // An empty query clears results to null, not to an empty list.
        library.query("")
        assertNull(library.state.value.results)
    }

    @Test
    fun `a meeting is renamed, moved, filed away in Notes and back, and deleted`() = runBlocking(ui) {
        val projects = groups.create("Projects", now)!!
        val standup = meeting("Standup", now - hour)
        val retro = meeting("Retro", now - 2 * hour)
        val library = library()
        // Wait until both rows are loaded before acting on them.
        library.until { it.visible.size == 2 }

        // Renaming takes two steps: startRename picks the meeting, and confirmRename supplies the
        // new title.
        library.startRename(standup)
        library.confirmRename("Daily sync")
        assertEquals("Daily sync", library.until { it.row(standup)?.title == "Daily sync" }.row(standup)!!.title)
        library.moveToGroup(standup, projects)
        library.until { it.row(standup)?.groupId == projects }

        // Hiding works only through the hidden flow: the row disappears while the stored meeting
        // stays, and clearing the set brings the row back.
        hidden.value = setOf(retro)
        library.until { it.row(retro) == null }
        hidden.value = emptySet()
        library.until { it.row(retro) != null }

        // confirmDelete takes no id; it acts on the meeting chosen by startDelete, and afterwards
        // storage returns null for it.
        library.startDelete(retro)
        library.confirmDelete()
        library.until { it.row(retro) == null }
        assertNull(meetings.meeting(retro))
    }

    @Test
    fun `shift-click marks a range, cmd-click drops one, and a move takes every marked meeting`() = runBlocking(ui) {
        val projects = groups.create("Projects", now)!!
        // A, B and C start 1, 2 and 3 hours back, so the list shows them newest first: A, B, C.
        val (a, b, c) = listOf("A", "B", "C").mapIndexed { i, title -> meeting(title, now - (i + 1) * hour) }
        val library = library()
        library.until { it.visible == listOf(a, b, c) }

        // A plain click sets the anchor; extending to C marks the whole range A..C, B included.
        library.click(a)
        library.click(c, extend = true)
        assertEquals(setOf(a, b, c), library.state.value.marked)
        // Toggling B removes only B from the marks, leaving A and C.
        library.click(b, toggle = true)
        // Since C is marked, the targets for C are every marked meeting in list order.
        assertEquals(listOf(a, c), library.targets(c))
        // The move applies to all targets, so B keeps no folder and the marks are cleared
        // afterwards.
        library.moveToGroup(c, projects)
        val moved = library.until { it.row(a)?.groupId == projects && it.row(c)?.groupId == projects }
        assertNull(moved.row(b)!!.groupId)
        assertTrue(moved.marked.isEmpty())
    }

    @Test
    fun `a folder is created under another, coloured, reordered and collapsed`() = runBlocking(ui) {
        val projects = groups.create("Projects", now)!!
        meeting("Weekly", now - hour, projects)
        val library = library()
        library.until { it.groups.size == 1 }

        // A null parent creates the folder at the top level.
        library.startNewFolder(null)
        library.confirmGroupName("Clients")
        val clients = library.until { s -> s.groups.any { it.name == "Clients" } }.groups.first { it.name == "Clients" }.id
        library.startNewFolder(clients)
        // While the name sheet is open, it shows the parent folder's name.
        assertEquals("Clients", (library.state.value.sheet as LibrarySheet.GroupName).parent)
        library.confirmGroupName("Acme")
        library.until { s -> s.groups.any { it.name == "Acme" && it.parentId == clients } }

        library.setGroupColor(clients, 2)
        library.until { it.header(clients)?.colorIndex == 2 }
        // -1 moves Clients one place up, ahead of Projects, and its child Acme moves along under
        // it.
        library.moveGroup(clients, -1)
        assertEquals(listOf("[Clients]", "  [Acme]", "[Projects]", "  Weekly"), library.until { it.nodes.first().key == "group-$clients" }.titles())
        // Collapsing hides the folder's children while its own header row stays.
        library.toggleGroup(clients)
        assertEquals(listOf("[Clients]", "[Projects]", "  Weekly"), library.until { it.header(clients)?.collapsed == true }.titles())
    }

    @Test
    fun `a meeting type is set, which offers an interview plan that is saved`() = runBlocking(ui) {
        val call = meeting("Call with Ana", now - hour)
        val library = library()
        library.until { it.row(call) != null }

        library.startType(call)
        // Before any type has been set, the sheet already proposes "interview".
        assertEquals("interview", (library.state.value.sheet as LibrarySheet.Type).selected)
        library.confirmType("interview")
        library.until { it.row(call)?.interview == true }

        // The plan sheet opens asynchronously, so the test waits for it before confirming.
        library.startPlan(call)
        library.until { it.sheet is LibrarySheet.Plan }
        val plan = InterviewPlan("Android developer", listOf("Kotlin"), listOf("Tell me about an app you shipped"))
        library.confirmPlan(plan)
        // The plan is read back from storage, waiting for the first non-null value.
        assertEquals(plan, withTimeout(10_000) { plans.observe(call).first { it != null } })
    }

    @Test
    fun `a page made from a template lands in its folder and opens`() = runBlocking(ui) {
        val projects = groups.create("Projects", now)!!
        val library = library()
        library.until { it.groups.isNotEmpty() }

        library.startNewPage(projects)
        // A blank title makes the presenter use the template's default title, built from the kind,
        // now and the zone.
        library.confirmNewPage("", PageKind.EXPENSES)
        val state = library.until { it.page != null }
        val page = pages.page(state.page!!)!!
        assertEquals(PageTemplates.defaultTitle(PageKind.EXPENSES, now, TimeZone.UTC), page.title)
        assertEquals(projects, page.groupId)
        // The expenses template writes the month of now into the page text.
        assertTrue(pages.text(page.id)!!.contains("2025-03"))
        // opening is above zero once the presenter has asked for the new page to be opened.
        assertTrue(state.opening > 0)
    }

    @Test
    fun `retention removes meetings past the period and an unfinished recording shows as interrupted`() = runBlocking(ui) {
        // At ten days old, this meeting is past a one-week period; the other two are at most two
        // hours old.
        val old = meeting("Retro", now - 10 * 24 * hour)
        val fresh = meeting("Standup", now - hour)
        // Created but never finished, so its recording stays unfinished until recovery runs.
        val unfinished = meetings.create(now - 2 * hour, LanguageHint.EN, "Crashed")
        val library = library()
        library.until { it.visible.size == 3 }

        // Recovery marks unfinished recordings INTERRUPTED, and the presenter's row picks up the
        // new status.
        InterruptedRecovery(meetings) { now }.run()
        assertEquals(MeetingStatus.INTERRUPTED, library.until { it.row(unfinished)?.status == MeetingStatus.INTERRUPTED }.row(unfinished)!!.status)

        val retention = MeetingRetention(meetings, SqlAssistantStore(driver, io), { now })
        retention.set(RetentionPeriod.WEEK)
        // run returns the ids it deleted: only the ten-day-old meeting.
        assertEquals(listOf(old), retention.run())
        assertEquals(setOf(fresh, unfinished), library.until { it.row(old) == null }.visible.toSet())
    }
}
