/*
 * Gives the meeting tests a real encrypted SQLite database with its repositories and a supervised
 * coroutine scope whose failures surface on close. It also sets up an AI path that points an
 * OpenAI-compatible provider at a local server. Store.meeting writes a finished meeting with one
 * segment per line and speakers assigned. Ai.connect must run before any AI call so that the key
 * and the connection exist. Closing cancels the scope and waits for it before the driver closes,
 * and await limits every wait on a flow to five seconds.
 */
package com.dralevo.aparte.feature.meeting

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.openai.OpenAiCompatibleProvider
import com.dralevo.aparte.ai.skills.BuiltInSkills
import com.dralevo.aparte.ai.skills.ChatFileKeeper
import com.dralevo.aparte.ai.skills.SkillEngine
import com.dralevo.aparte.core.common.FixedTimeFormat
import com.dralevo.aparte.core.secrets.MemorySecretStore
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.storage.NewConnection
import com.dralevo.aparte.core.storage.StoredModel
import kotlinx.datetime.TimeZone
import localai.LocalAiServer
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.storage.EncryptedDatabase
import com.dralevo.aparte.core.storage.NewSegment
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.SqlChatFileRepository
import com.dralevo.aparte.core.storage.SqlMeetingRepository
import com.dralevo.aparte.core.storage.SqlNoteRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** A meeting database in [dir] and a scope for the presenters under test. */
class Store(dir: File) : AutoCloseable {
    /**
     * One database file per test folder, shared by all the repositories below through this single
     * driver.
     */
    val driver = EncryptedDatabase.open(File(dir, "notebook.db").path, ByteArray(32) { 7 })
    val meetings = SqlMeetingRepository(driver, Dispatchers.IO)
    val notes = SqlNoteRepository(driver, Dispatchers.IO)
    val assistant = SqlAssistantStore(driver, Dispatchers.IO)
    val chatFiles = SqlChatFileRepository(driver, Dispatchers.IO)
    /** Failures of the presenters' coroutines, which the test's close reports. */
    private val failures = mutableListOf<Throwable>()
    /**
     * SupervisorJob keeps one failed presenter coroutine from cancelling the others; the handler
     * collects the failure instead of letting it escape, and close rethrows the first one.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> synchronized(failures) { failures += e } })

    /** A finished meeting where Ana (speaker 1) and Bruno (speaker 2) take turns. */
    suspend fun meeting(title: String = "Budget review", vararg lines: Pair<Int, String>): MeetingId {
        val id = meetings.create(1_000L, LanguageHint.EN, title)
        // Makes one speaker per distinct number even when a number repeats, so lines from 1, 2, 1
        // create two speakers and the third line reuses speaker 1.
        val speakers = lines.map { it.first }.distinct().associateWith { meetings.createSpeaker(id.value, it, it) }
        lines.forEachIndexed { i, (who, text) ->
            val segment = meetings.appendSegment(id, NewSegment(i * 2_000L, i * 2_000L + 1_500, text, emptyList(), SourceKind.SYSTEM))
            meetings.assignSpeaker(listOf(segment.id), speakers.getValue(who).id, SpeakerSource.AUTO)
        }
        // The last argument is lines.size*2000, so three lines give 6000 ms.
        meetings.finish(id, MeetingStatus.DONE, 60_000L, lines.size * 2_000L)
        return id
    }

    /** Stops the presenters' work, waiting for it to end. */
    fun stop() = runBlocking { scope.coroutineContext.job.cancelAndJoin() }

    override fun close() {
        // The scope's work is cancelled and awaited first, so nothing writes through the driver
        // after it closes.
        stop()
        (driver as JdbcSqliteDriver).close()
        // Rethrown after cleanup so that a presenter failure still fails the test, even though it
        // happened outside the test's own coroutine.
        synchronized(failures) { failures.firstOrNull()?.let { throw it } }
    }
}

/** The AI issue's server stand-in, a connection to it, and the skill engine over [store]; [model] answers in the stand-in's place. */
class Ai(private val store: Store, model: LlmProvider? = null) : AutoCloseable {
    val server = LocalAiServer()
    private val secrets = MemorySecretStore()
    val format = FixedTimeFormat(TimeZone.UTC)
    /**
     * A given model replaces the OpenAI-compatible provider; otherwise requests go over HTTP with
     * no wait between retries.
     */
    val providers = mapOf(ProviderKind.OPENAI_COMPATIBLE to (model ?: OpenAiCompatibleProvider(secrets, retryDelayMs = 0)))
    /**
     * The engine reads a clock fixed at 10000 ms, as does its chat file keeper.
     */
    val engine = SkillEngine(
        store.meetings, store.assistant, store.assistant, providers, { 10_000L }, format, flushMs = 0,
        files = ChatFileKeeper(store.chatFiles, { 10_000L }),
    )

    suspend fun connect() {
        // The secret is stored under the same name the connection refers to, so the provider can
        // look up the key.
        secrets.put(SecretRef("local-key"), "local-key")
        store.assistant.add(
            NewConnection(
                ProviderKind.OPENAI_COMPATIBLE.name, "Local", "http://127.0.0.1:${server.port}/v1", "local-key",
                listOf(StoredModel("local-model", "Local model", 32_000)), "local-model", 1L, 1L,
            ),
        )
    }

    fun assistant(export: MeetingExport? = null) = AssistantPresenter(
        engine, store.assistant, store.meetings, store.assistant, store.assistant, BuiltInSkills.source,
        store.scope, export, format,
    )

    override fun close() {
        // Stops the store's scope before the server closes, so no presenter request is left
        // running against a closed server.
        store.stop()
        server.close()
    }
}

/** The first value of this flow that [ok] accepts, within five seconds. */
suspend fun <T> Flow<T>.await(ok: (T) -> Boolean): T = withTimeout(5_000) { first(ok) }
