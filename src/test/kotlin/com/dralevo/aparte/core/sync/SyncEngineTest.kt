/*
 * Runs the sync engine against a transport held in memory, on an encrypted database. One sync
 * applies an agent record that the cloud hands over and sends a locally created meeting, and a
 * later rename goes out alone as a partial record. The ledger is read afterwards to check each
 * record's state and its stored system fields.
 */
package com.dralevo.aparte.core.sync

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.storage.EncryptedDatabase
import com.dralevo.aparte.core.storage.SqlAgentRepository
import com.dralevo.aparte.core.storage.SqlAssistantStore
import com.dralevo.aparte.core.storage.SqlMeetingRepository
import com.dralevo.aparte.core.storage.db.AparteDatabase
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.io.TempDir

class SyncEngineTest {
    @TempDir
    lateinit var dir: File

    /** A transport the test hands records to: fetch delivers [incoming], send confirms all. */
    private class HandedCloud(var incoming: List<CloudRecord>) : CloudSync {
        val sent = mutableListOf<CloudRecord>()

        override suspend fun open(state: ByteArray?) = CloudSession(CloudAccount.AVAILABLE, "user")

        /**
         * Delivers the queued records once and clears them, so the second syncNow fetches nothing.
         */
        override suspend fun fetch(onEvent: suspend (CloudEvent) -> Unit): CloudOutcome {
            onEvent(CloudEvent.Fetched(incoming, emptyList()))
            incoming = emptyList()
            return CloudOutcome.OK
        }

        override suspend fun send(records: List<CloudRecord>, deletes: List<String>, onEvent: suspend (CloudEvent) -> Unit): CloudOutcome {
            sent += records
            // Echoes each record back with system fields of one byte, which the ledger then keeps
            // as confirmation, as the check on entry.systemFields shows.
            onEvent(CloudEvent.Saved(records.map { CloudRecord(it.name, it.type, it.fields, byteArrayOf(1)) }, deletes))
            return CloudOutcome.OK
        }

        override suspend fun deleteZone() = CloudOutcome.OK

        override suspend fun close() {}
    }

    @Test
    fun `a local change reaches the ledger and the cloud, and an incoming record is applied`() = runBlocking {
        val driver = EncryptedDatabase.open(File(dir, "notebook.db").path, ByteArray(32) { 3 })
        val meetings = SqlMeetingRepository(driver, Dispatchers.IO)
        val meeting = meetings.create(1_000L, LanguageHint.EN, "Kickoff", status = MeetingStatus.DONE)
        val uid = meetings.uid(meeting)!!
        // A uid of 32 hex characters, used both as the record name and inside the ledger key
        // "agent:<uid>".
        val agentUid = "0123456789abcdef0123456789abcdef"
        val agent = mapOf(
            "name" to JsonPrimitive("Reviewer"),
            "instructions" to JsonPrimitive("Check the numbers"),
            "scope" to JsonPrimitive("RECENT"),
            "maxOutputTokens" to JsonPrimitive(4000),
        )
        // Every field of the agent is encoded with the same stamp, 5, and all four keys are passed
        // as the field set; the record carries its own system fields.
        val cloud = HandedCloud(listOf(CloudRecord(agentUid, RecordType.AGENT.cloud, RecordFields.encode(agent, agent.mapValues { 5L }, agent.keys), byteArrayOf(2))))
        val engine = SyncEngine(driver, Dispatchers.IO, cloud, SqlAssistantStore(driver, Dispatchers.IO), SystemWallClock)

        // The test expects enable to return null; one syncNow then both fetches and sends.
        assertNull(engine.enable())
        engine.syncNow()

        assertEquals(listOf("Reviewer"), SqlAgentRepository(driver, Dispatchers.IO).agents().map { it.name })
        // The ledger is read straight from the generated database on the same driver.
        val ledger = Ledger(AparteDatabase(driver))
        // The applied incoming record ends IDLE in the ledger.
        assertEquals(EntryState.IDLE, ledger.byKey("agent:$agentUid")!!.state)
        val entry = ledger.byKey(Keys.meeting(uid))
        assertNotNull(entry?.systemFields)
        // The meeting goes out with its own uid as the record name.
        assertEquals(listOf(uid), cloud.sent.filter { it.type == RecordType.MEETING.cloud }.map { it.name })

        // A rename is queued by the triggers and sent alone, as a delta of the confirmed record.
        cloud.sent.clear()
        meetings.renameMeeting(meeting, "Kickoff, part 2")
        engine.syncNow()
        val delta = cloud.sent.single { it.type == RecordType.MEETING.cloud }
        assertEquals("Kickoff, part 2", RecordFields.decode(delta.fields, SyncRules.fields(RecordType.MEETING))!!.body["title"]?.let(RecordFields::text))
        // language did not change, so the delta leaves it out.
        assertNull(delta.fields["language"])
        (driver as JdbcSqliteDriver).close()
    }
}
