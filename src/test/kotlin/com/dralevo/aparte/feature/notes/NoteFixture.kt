package com.dralevo.aparte.feature.notes

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.app.desktop.DataOpened
import com.dralevo.aparte.app.desktop.DesktopNoteAttachments
import com.dralevo.aparte.app.desktop.DesktopRig
import com.dralevo.aparte.app.desktop.DiskPageFiles
import com.dralevo.aparte.app.desktop.fake.FakeMode
import com.dralevo.aparte.ai.llm.openai.OpenAiCompatibleProvider
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.storage.NewConnection
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.StoredModel
import com.dralevo.aparte.core.common.FixedTimeFormat
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.EncryptedDatabase
import com.dralevo.aparte.core.storage.SqlMeetingRepository
import com.dralevo.aparte.core.storage.SqlPageRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.TimeZone
import localai.LocalAiServer

/**
 * A notebook in the data folder [dir] as the start opens it: the encrypted database under the data
 * key, the pages and their attachments sealed in the notes folder, with a scope for the presenters.
 */
internal class NoteFixture(dir: File) : AutoCloseable {
    val rig = DesktopRig(dir)
    val protection = (rig.open() as DataOpened.Ready).protection
    val driver = EncryptedDatabase.open(rig.directories.database.path, protection.key.bytes)
    /** One thread for the presenters and the stores, so each read and write lands in the order it was asked. */
    val single = Dispatchers.Default.limitedParallelism(1)
    val files = DiskPageFiles(rig.directories.notes, protection.key.files)
    val pages = SqlPageRepository(driver, single, files)
    val meetings = SqlMeetingRepository(driver, single)
    val clock = WallClock { 1_767_225_600_000L }
    val format = FixedTimeFormat(TimeZone.UTC)
    val scope = CoroutineScope(SupervisorJob() + single)
    val attachments = DesktopNoteAttachments(pages, files, scope)

    override fun close() {
        // The presenters' work ends before the database closes under it.
        runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        (driver as JdbcSqliteDriver).close()
    }
}

/** The AI side of the notebook: one provider connection to the local AI server stand-in. */
internal class NoteAi(val f: NoteFixture, server: LocalAiServer) {
    val store = SqlAssistantStore(f.driver, f.single)
    private val secrets = FakeMode.secrets(f.rig.directories)
    val providers = mapOf(ProviderKind.OPENAI_COMPATIBLE to OpenAiCompatibleProvider(secrets, retryDelayMs = 0))
    val url = "http://127.0.0.1:${server.port}/v1"

    suspend fun connect() {
        secrets.put(SecretRef("local-key"), "local-key")
        store.add(NewConnection("OPENAI_COMPATIBLE", "Local", url, "local-key",
            listOf(StoredModel("local-model", "Local model", 128_000)), "local-model", 1L, 1L))
    }
}

/** Waits up to five seconds for [ok] to hold. */
suspend fun eventually(ok: suspend () -> Boolean) = withTimeout(5_000) { while (!ok()) delay(10) }

/** The first value that passes [ok], waiting up to five seconds. */
suspend fun <T> StateFlow<T>.until(ok: (T) -> Boolean): T = withTimeout(5_000) { first(ok) }
