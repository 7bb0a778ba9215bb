package com.dralevo.aparte.feature.settings

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.core.common.DefaultDispatchers
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.secrets.MemorySecretStore
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RecordingConfig
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.storage.EncryptedDatabase
import com.dralevo.aparte.core.storage.NewConnection
import com.dralevo.aparte.core.storage.NewSegment
import com.dralevo.aparte.core.storage.SqlAgentRepository
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.SqlMeetingRepository
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.core.storage.StoredModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The notebook database in a temporary folder and the stores the settings presenters are built on. */
class SettingsWorld(val dir: File) : AutoCloseable {
    val driver = EncryptedDatabase.open(File(dir, "notebook.db").path, ByteArray(32) { 7 })
    /** The program's one database lane: two transactions on the notebook never overlap there. */
    val database = DefaultDispatchers.database
    val store = SqlAssistantStore(driver, database)
    val meetings = SqlMeetingRepository(driver, database)
    val agents = SqlAgentRepository(driver, database)
    val secrets = MemorySecretStore()
    var now = 1_700_000_000_000L
    val clock = WallClock { now }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A consented connection with one model, as the providers page leaves it. */
    suspend fun connection(secretRef: String = ""): StoredConnection = store.add(
        NewConnection("OPENAI_COMPATIBLE", "Local", "http://127.0.0.1:9/v1", secretRef, listOf(StoredModel("local-model", "Local", 8_000)), "local-model", now, now),
    )

    /** A finished meeting of ten minutes with one 6,000-character segment. */
    suspend fun meeting() = meetings.create(now, LanguageHint.EN, "Weekly").also { id ->
        meetings.appendSegment(id, NewSegment(0, 600_000, "a".repeat(6_000), emptyList(), SourceKind.MICROPHONE))
        meetings.finish(id, MeetingStatus.DONE, now + 600_000, 600_000)
    }

    /** Stops what the presenters started, waiting for it, before the database closes. */
    override fun close() {
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        (driver as JdbcSqliteDriver).close()
    }
}

/** The recorder, as far as the settings pages read it: its state. */
class Recorder : RecorderControl {
    override val snapshot = MutableStateFlow(SessionSnapshot())
    override suspend fun start(config: RecordingConfig) = false
    override suspend fun pause() {}
    override suspend fun resume() {}
    override suspend fun stop() {}
}

/** The first state [done] accepts, waited for up to ten seconds. */
suspend fun <T> StateFlow<T>.await(done: (T) -> Boolean): T = withTimeout(10_000) { first(done) }
