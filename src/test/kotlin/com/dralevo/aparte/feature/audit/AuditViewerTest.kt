/*
 * Exercises the audit viewer. Events written straight to an encrypted audit store flow through a
 * started AuditQueue into the browser, settings and chat presenters, and the tests wait on those
 * presenters' StateFlows before asserting. One test walks the browser's sections and filters, one
 * breaks the chain by editing a row directly, and one renders the whole window with Compose and
 * asks a local model server about the recorded lines. The audit log and the notebook are separate
 * databases with separate keys, and the clock stays fixed at now throughout.
 */
package com.dralevo.aparte.feature.audit

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.openai.OpenAiCompatibleProvider
import com.dralevo.aparte.ai.skills.AuditChat
import com.dralevo.aparte.ai.skills.PromptCatalog
import com.dralevo.aparte.core.audit.AiPart
import com.dralevo.aparte.core.audit.AiRecord
import com.dralevo.aparte.core.audit.AiStatus
import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEvent
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.audit.AuditStore
import com.dralevo.aparte.core.audit.HttpRecord
import com.dralevo.aparte.core.audit.IntegrityResult
import com.dralevo.aparte.core.audit.PartKind
import com.dralevo.aparte.core.audit.PartRole
import com.dralevo.aparte.core.audit.db.AuditDatabase
import com.dralevo.aparte.core.common.FixedTimeFormat
import com.dralevo.aparte.core.secrets.MemorySecretStore
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.storage.EncryptedDatabase
import com.dralevo.aparte.core.storage.NewConnection
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.SqlFolderMemoryRepository
import com.dralevo.aparte.core.storage.SqlMeetingGroupRepository
import com.dralevo.aparte.core.storage.StoredModel
import com.dralevo.aparte.ui.designsystem.MacTheme
import com.dralevo.aparte.ui.designsystem.ProvideMacTheme
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.TimeZone
import localai.LocalAiServer
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AuditViewerTest {
    @TempDir
    lateinit var dir: File

    // The presenters run on one thread, as they do on the app's UI thread.
    private val ui = Dispatchers.Default.limitedParallelism(1)
    private val scope = CoroutineScope(SupervisorJob() + ui)
    /**
     * A fixed instant in epoch milliseconds, given to the store, the browser and the presenters as
     * their clock.
     */
    private val now = 1_741_000_000_000L
    /**
     * One day in milliseconds, used for the event dated ten days back.
     */
    private val day = 86_400_000L
    /**
     * The audit log uses its own schema and key, apart from the notebook database below.
     */
    private val auditDriver by lazy { EncryptedDatabase.open(File(dir, "audit.db").path, ByteArray(32) { 4 }, AuditDatabase.Schema) }
    private val driver by lazy { EncryptedDatabase.open(File(dir, "notebook.db").path, ByteArray(32) { 5 }) }
    private val store by lazy { AuditStore(auditDriver, Dispatchers.IO) { now } }
    /**
     * The queue starts on first use, after record() has already filled the store.
     */
    private val queue by lazy { AuditQueue(scope).also { it.start(store) } }

    @AfterTest
    fun close() {
        runBlocking { scope.coroutineContext[Job]!!.cancelAndJoin() }
        (auditDriver as JdbcSqliteDriver).close()
        (driver as JdbcSqliteDriver).close()
    }

    private suspend fun <T> StateFlow<T>.until(check: (T) -> Boolean): T = withTimeout(10_000) { first(check) }

    /**
     * A completed POST to host with the given purpose, carrying "weather?" as the request body and
     * "sunny" as the response body.
     */
    private fun http(host: String, purpose: String) = HttpRecord(
        "POST", "https", host, "/v1/chat", "", purpose, emptyList(), emptyList(), 200,
        "weather?", "sunny", 8, 5, 120, null,
    )

    /**
     * An automatic summary call to the local connection, carrying a system prompt, a transcript
     * part with a placeholder for a person, and the response text that the detail pane later
     * shows.
     */
    private val summary = AiRecord(
        "summary", "Weekly sync", AiTrigger.AUTOMATIC, "auto_summary", "openai_compatible", "Local", "local-model", null,
        "text", AiStatus.COMPLETED, null, 900, 120, 40, null, null, null, "summary", "ab12cd34", null,
        mapOf("PERSON" to 2), emptyMap(), 480,
        listOf(AiPart(PartRole.SYSTEM, PartKind.APP_PROMPT, "app", "Summarize."), AiPart(PartRole.USER, PartKind.TRANSCRIPT, "transcript", "[PERSON_1] spoke")),
        "A short summary",
    )

    // Written before the queue starts, so its first retention sweep finds the log already filled.
    private suspend fun record() {
        // Five events: three security events (one failed unlock, one dated ten days back), one
        // network request and one AI send.
        store.write(AuditEvent(AuditCategory.SECURITY, "unlocked", "Unlocked with the PIN"))
        store.write(AuditEvent(AuditCategory.SECURITY, "unlock_failed", "Wrong PIN"))
        store.write(AuditEvent(AuditCategory.SECURITY, "unlocked", "Unlocked last week", at = now - 10 * day))
        store.write(AuditEvent(AuditCategory.NETWORK, "request", "POST updates.example.com", http = http("updates.example.com", "updates")))
        store.write(AuditEvent(AuditCategory.AI, "sent", "Summary of Weekly sync", ai = summary))
    }

    @Test
    fun `the viewer's panes show what was recorded, filtered by period, kind and trigger`() = runBlocking(ui) {
        record()
        val groups = SqlMeetingGroupRepository(driver, Dispatchers.IO)
        val memories = SqlFolderMemoryRepository(driver, Dispatchers.IO)
        val folder = groups.create("Clients", now)!!
        memories.save(folder, "Ana leads the Acme account", "Acme", "h1", "first", now)
        val browser = AuditBrowser(queue, scope, { now }, PromptCatalog())
        browser.start()

        // Waits until all five entries and the one AI call have loaded.
        val loaded = browser.state.until { it.calls.size == 1 && it.entries.size == 5 }
        assertEquals(1, loaded.overview.sends)
        assertEquals(1, loaded.overview.automatic)
        assertEquals(2, loaded.overview.hidden)
        // All three security events count here, including the one from ten days back.
        assertEquals(3L, loaded.overview.categories[AuditCategory.SECURITY])

        browser.select(AuditSection.ALL)
        browser.setActivity(ActivityFilter.ALERTS)
        // Only the failed unlock counts as an alert.
        assertEquals(listOf("Wrong PIN"), browser.state.value.visibleEntries.map { it.summary })
        browser.setActivity(ActivityFilter.ALL)
        browser.showCategory(AuditCategory.SECURITY)
        assertEquals(3, browser.state.value.visibleEntries.size)
        browser.setDays(7)
        // A seven-day period drops the event from ten days back, so entries fall to 4 and the
        // security view to 2.
        assertEquals(2, browser.state.until { it.entries.size == 4 }.visibleEntries.size)

        browser.select(AuditSection.AI)
        val call = browser.state.value.visibleCalls.single()
        browser.setTrigger(AiTrigger.USER)
        // The only call was AUTOMATIC, so a USER trigger filter hides it, yet opening it by id
        // still shows its detail.
        assertTrue(browser.state.value.visibleCalls.isEmpty())
        browser.open(call.entry.id)
        assertEquals("A short summary", browser.state.until { it.detail != null }.detail!!.response)

        browser.select(AuditSection.NETWORK)
        val request = browser.state.value.visibleHttp.single()
        browser.setNetwork(NetworkFilter.AI)
        // The request was for updates, so the AI network filter hides it; opening it by id still
        // works.
        assertTrue(browser.state.value.visibleHttp.isEmpty())
        browser.open(request.entry.id)
        assertEquals("weather?", browser.state.until { it.httpDetail != null }.httpDetail!!.request)

        browser.select(AuditSection.PROMPTS)
        assertTrue(browser.state.value.visiblePrompts.any { it.id == "summary" })
        browser.setPromptFilter(PromptFilter.USER)
        // The user filter hides the catalog's summary prompt.
        assertTrue(browser.state.value.visiblePrompts.none { it.id == "summary" })

        // Citing a line goes to its section with the filters cleared; back returns.
        browser.cite(loaded.entries.first { it.action == "unlock_failed" }.id)
        assertEquals(AuditSection.ALL, browser.state.until { it.section == AuditSection.ALL && it.selected != null }.section)
        browser.back()
        assertEquals(AuditSection.PROMPTS, browser.state.value.section)

        // What the overview ranks as most sent is what its link finds.
        store.write(AuditEvent(AuditCategory.AI, "sent", "Summary of the review", source = "meeting:7", ai = summary))
        val most = browser.state.until { it.calls.size == 2 }.overview.mostSent
        assertEquals(most.map { it.count }, most.map { store.seen(it.label).size })

        // The folder memory browser lists the saved memory and, once a folder is selected, its
        // single version.
        val folders = FolderMemoryBrowser(memories, groups, scope)
        folders.start()
        assertEquals("Ana leads the Acme account", folders.state.until { it.folders.isNotEmpty() }.folders.single().text)
        folders.select(folder)
        assertEquals(1, folders.state.until { it.versions.isNotEmpty() }.versions.size)
    }

    @Test
    fun `the integrity check passes, then fails on a row edited behind the chain`() = runBlocking(ui) {
        // Writes the five events that the chain check then runs over through the settings
        // presenter.
        record()
        val settings = AuditSettingsPresenter(queue, scope, now = { now })
        settings.state.until { it.available }

        settings.check()
        assertIs<IntegrityResult.Intact>(assertIs<IntegrityView.Checked>(settings.state.until { it.integrity is IntegrityView.Checked }.integrity).result)

        // Edits the second event's summary straight through the driver, bypassing the store, so
        // the chain no longer matches and the check names id 2 as broken.
        auditDriver.execute(null, "UPDATE audit_event SET summary = 'nothing happened' WHERE id = 2", 0)
        settings.check()
        val broken = settings.state.until { (it.integrity as? IntegrityView.Checked)?.result is IntegrityResult.Broken }
        assertEquals(2L, ((broken.integrity as IntegrityView.Checked).result as IntegrityResult.Broken).eventId)
    }

    @Test
    fun `the audit chat answers from the recorded lines through a local model, and the window shows the answer, a send's response and a folder memory`() = runComposeUiTest {
        val groups = SqlMeetingGroupRepository(driver, Dispatchers.IO)
        val memories = SqlFolderMemoryRepository(driver, Dispatchers.IO)
        // Taller than the window, within the 1,500 characters a folder memory keeps.
        val memory = (1..40).joinToString("\n") { "Ana leads the Acme account, note $it" }
        // Seeds the five events and a folder memory of 40 lines before the window is composed.
        runBlocking(ui) {
            record()
            memories.save(groups.create("Clients", now)!!, memory, "Acme", "h1", "first", now)
        }
        // A local server given the key set; use closes it when the block ends.
        LocalAiServer(keys = setOf("local-key")).use { server ->
            val secrets = MemorySecretStore().apply { put(SecretRef("local-key"), "local-key") }
            val assistant = SqlAssistantStore(driver, Dispatchers.IO)
            runBlocking {
                // A connection to the loopback address at the server's port, with one model, which
                // is also passed as the chosen model.
                assistant.add(
                    NewConnection(
                        ProviderKind.OPENAI_COMPATIBLE.name, "Local", "http://127.0.0.1:${server.port}/v1", "local-key",
                        listOf(StoredModel("local-model", "Local model", 8_000)), "local-model", now, now,
                    ),
                )
            }
            // retryDelayMs = 0 keeps a failed request from waiting before its retry.
            val audit = AuditChat(queue, assistant, assistant, mapOf(ProviderKind.OPENAI_COMPATIBLE to OpenAiCompatibleProvider(secrets, retryDelayMs = 0)), assistant, { now })
            val chat = AuditChatPresenter(audit, queue, scope)
            val browser = AuditBrowser(queue, scope, { now }, PromptCatalog())
            val folders = FolderMemoryBrowser(memories, groups, scope)
            setContent {
                ProvideMacTheme(MacTheme.of(dark = false)) { AuditWindowContent(browser, FixedTimeFormat(TimeZone.UTC), chat = chat, folders = folders) }
            }
            // Waits up to ten seconds for a node whose text is exactly this string to appear in
            // the composed tree.
            fun shown(text: String) = waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

            // Each text body sits in its pane's scrolling column.
            browser.select(AuditSection.AI)
            waitUntil(timeoutMillis = 10_000) { browser.state.value.calls.size == 1 }
            browser.setTab(AiTab.RESPONSE)
            // With the response tab chosen, opening the call shows its response text.
            browser.open(browser.state.value.calls.single().entry.id)
            shown("A short summary")
            browser.select(AuditSection.FOLDERS)
            // The whole memory must be found as one text node.
            shown(memory)

            browser.openChat()
            waitUntil(timeoutMillis = 10_000) { chat.state.value.model != null }
            // The model counts as local because its base URL is the loopback address, and the IPv6
            // loopback counts too.
            assertEquals(true, chat.state.value.model!!.local)
            assertTrue(AuditChat.local("http://[::1]:${server.port}/v1"))
            chat.setDraft("When was the PIN wrong?")
            chat.send()
            waitUntil(timeoutMillis = 10_000) { chat.state.value.turns.isNotEmpty() }
            val turn = chat.state.value.turns.single()
            // A failed turn fails the test here, with its answer as the message.
            assertFalse(turn.failed, turn.answer)
            assertTrue(turn.answer.isNotBlank())
            // The chat answers from recorded lines, so the turn must report more than none.
            assertTrue(turn.lines > 0)
            shown("When was the PIN wrong?")
            // Both the question and the answer must show in the window.
            shown(turn.answer)
        }
    }
}
