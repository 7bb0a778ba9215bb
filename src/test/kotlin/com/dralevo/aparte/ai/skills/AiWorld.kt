/*
 * Builds a test fixture: SQL repositories over one shared in-memory driver, an in-memory secret
 * store, a local AI server and an OpenAI-compatible provider, with a settable clock and a fixed
 * time format. connect stores the server as a connection and makes it the default model. meeting
 * writes a finished meeting whose lines alternate between two speakers. close stops the server,
 * then the driver. Scripted is a separate fake provider that returns one fixed answer and records
 * every request it gets.
 */
package com.dralevo.aparte.ai.skills

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.ai.llm.LlmEvent
import com.dralevo.aparte.ai.llm.LlmModel
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.LlmRequest
import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.llm.ProviderConnection
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.llm.Usage
import com.dralevo.aparte.ai.llm.openai.OpenAiCompatibleProvider
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.secrets.MemorySecretStore
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.storage.Drivers
import com.dralevo.aparte.core.storage.FolderMemoryRepository
import com.dralevo.aparte.core.storage.MemoryPageFiles
import com.dralevo.aparte.core.storage.NewConnection
import com.dralevo.aparte.core.storage.NewSegment
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.SqlFolderMemoryRepository
import com.dralevo.aparte.core.storage.SqlMeetingGroupRepository
import com.dralevo.aparte.core.storage.SqlMeetingRepository
import com.dralevo.aparte.core.storage.SqlPageRepository
import com.dralevo.aparte.core.storage.StoredModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.datetime.TimeZone
import localai.LocalAiServer

/** An in-memory notebook and a consented connection to the local AI server, joined as the app joins them. */
class AiWorld : AutoCloseable {
    /**
     * All repositories share this one driver, so they read and write the same database. close
     * casts it to JdbcSqliteDriver.
     */
    private val driver = Drivers.inMemory()
    val meetings = SqlMeetingRepository(driver, Dispatchers.IO)
    val store = SqlAssistantStore(driver, Dispatchers.IO)
    val groups = SqlMeetingGroupRepository(driver, Dispatchers.IO)
    val pages = SqlPageRepository(driver, Dispatchers.IO, MemoryPageFiles())
    val folderMemories: FolderMemoryRepository = SqlFolderMemoryRepository(driver, Dispatchers.IO)
    val secrets = MemorySecretStore()
    val server = LocalAiServer()
    /**
     * Mutable on purpose. clock reads it on every call, so a test moves time forward by assigning
     * now.
     */
    var now = 1_700_000_000_000L
    val clock = WallClock { now }
    /**
     * Both formatters ignore epochMs and always return the same strings.
     */
    val format = object : TimeFormat {
        override val timeZone = TimeZone.UTC
        override fun clock(epochMs: Long) = "10:00"
        override fun dayMonth(epochMs: Long) = "14 Nov"
    }
    /**
     * Only the OPENAI_COMPATIBLE kind has a provider here. connect(ANTHROPIC) stores a connection,
     * but this map has nothing to serve it.
     */
    val providers: Map<ProviderKind, LlmProvider> =
        mapOf(ProviderKind.OPENAI_COMPATIBLE to OpenAiCompatibleProvider(secrets, retryDelayMs = 0))

    /** Adds the connection to the local server and makes it the default model. */
    suspend fun connect(kind: ProviderKind = ProviderKind.OPENAI_COMPATIBLE): ModelTarget {
        // The secret goes under the "local-key" ref, which the stored connection below names.
        secrets.put(SecretRef("local-key"), "key")
        // The Anthropic kind uses the bare server URL, and every other kind appends /v1.
        val path = if (kind == ProviderKind.ANTHROPIC) "" else "/v1"
        val connection = store.add(
            NewConnection(
                kind.name, "Local", "http://127.0.0.1:${server.port}$path", "local-key",
                listOf(StoredModel(MODEL, "GPT-5 mini", 400_000)), MODEL, 1L, 1L,
            ),
        )
        // Stores the new connection's choice as the default model, so code that reads the default
        // picks this connection.
        store.set(ModelSettings.DEFAULT, ModelChoice(connection.id, MODEL).value)
        // Throws here if target() returns null for the stored connection.
        return connection.target()!!
    }

    /** A finished meeting: Ana speaks in the room, a far-end speaker over the call. */
    suspend fun meeting(title: String? = "Weekly", groupId: Long? = null, lines: List<String> = LINES): MeetingId {
        val id = meetings.create(now, LanguageHint.EN, title, groupId = groupId)
        val ana = meetings.createSpeaker(id.value, 1, 1)
        val remote = meetings.createSpeaker(id.value, 2, 2)
        // Each segment starts at i * 5,000 ms and lasts 4,000 ms, so index 2 spans 10,000 to
        // 14,000. Even indices are microphone lines for the first speaker, and odd indices are
        // system lines for the remote speaker.
        lines.forEachIndexed { i, text ->
            val far = i % 2 == 1
            val segment = meetings.appendSegment(id, NewSegment(i * 5_000L, i * 5_000L + 4_000, text, emptyList(), if (far) SourceKind.SYSTEM else SourceKind.MICROPHONE))
            meetings.assignSpeaker(listOf(segment.id), if (far) remote.id else ana.id, SpeakerSource.AUTO)
        }
        // Only the first speaker gets a name, and the remote one stays unnamed.
        meetings.nameSpeaker(id.value, ana.id, "Ana")
        // Ends one minute after the start, with a duration of 60,000 ms.
        meetings.finish(id, MeetingStatus.DONE, now + 60_000, 60_000)
        return id
    }

    override fun close() {
        server.close()
        (driver as JdbcSqliteDriver).close()
    }

    companion object {
        /**
         * The same id is used for the stored model and the default choice in connect.
         */
        const val MODEL = "gpt-5-mini"
        val LINES = listOf(
            "Good morning, thanks for joining.",
            "Hi Ana, this is Bruno from the payments team.",
            "We approved the budget for the new app.",
            "I will send the contract by Friday.",
        )
    }
}

/** A model that gives [answer] to every request, for the helpers that read a model's answer. */
class Scripted(var answer: String) : LlmProvider {
    override val kind = ProviderKind.OPENAI_COMPATIBLE
    /**
     * Every request passed to stream is appended here, in call order.
     */
    val requests = mutableListOf<LlmRequest>()

    override fun stream(connection: ProviderConnection, request: LlmRequest): Flow<LlmEvent> {
        // Recorded when stream is called, before and whether or not the flow is collected.
        requests += request
        // Emits the whole answer as one delta, then Completed with the same text and fixed usage.
        return flowOf(LlmEvent.TextDelta(answer), LlmEvent.Completed(answer, Usage(10, 5)))
    }

    override suspend fun models(connection: ProviderConnection): List<LlmModel> = emptyList()
}
