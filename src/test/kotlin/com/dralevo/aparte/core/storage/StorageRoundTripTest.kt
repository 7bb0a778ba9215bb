/*
 * Writes through each SQL repository on one encrypted database, reads every value back, then
 * erases all local data and checks that each repository comes back empty. A second test runs
 * full-text search over an indexed page chunk and over transcript segments. All repositories share
 * one lazily opened driver and the IO dispatcher, and the driver is closed after each test.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.model.TimedWord
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class StorageRoundTripTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy, because JUnit fills dir only after the class is built; the first repository used opens
     * the database.
     */
    private val driver by lazy { EncryptedDatabase.open(File(dir, "notebook.db").path, ByteArray(32) { 1 }) }
    private val io = Dispatchers.IO
    private val meetings by lazy { SqlMeetingRepository(driver, io) }
    private val notes by lazy { SqlNoteRepository(driver, io) }
    private val pages by lazy { SqlPageRepository(driver, io, MemoryPageFiles()) }
    private val groups by lazy { SqlMeetingGroupRepository(driver, io) }
    private val agents by lazy { SqlAgentRepository(driver, io) }
    private val store by lazy { SqlAssistantStore(driver, io) }
    private val memories by lazy { SqlFolderMemoryRepository(driver, io) }
    private val index by lazy { SqlNoteIndexStore(driver, io) }

    @AfterTest
    fun close() = (driver as JdbcSqliteDriver).close()

    /**
     * Builds a finished meeting with two back-to-back segments, 0–400 from the microphone and
     * 400–900 from system audio, and a speaker assigned by AUTO to the first segment and then
     * named; it returns the meeting id through also.
     */
    private suspend fun recordMeeting(groupId: Long?) = meetings.create(1_000L, LanguageHint.EN, "Weekly", groupId = groupId).also { id ->
        val word = TimedWord("budget", 0, 400)
        val first = meetings.appendSegment(id, NewSegment(0, 400, "We approved the budget", listOf(word), SourceKind.MICROPHONE))
        meetings.appendSegment(id, NewSegment(400, 900, "Next week", emptyList(), SourceKind.SYSTEM))
        val speaker = meetings.createSpeaker(id.value, 1, 2)
        // first.id comes from appendSegment's return, so the speaker is tied to exactly that
        // segment, which the read of segments.first() checks later.
        meetings.assignSpeaker(listOf(first.id), speaker.id, SpeakerSource.AUTO)
        meetings.nameSpeaker(id.value, speaker.id, "Ana")
        meetings.finish(id, MeetingStatus.DONE, 2_000L, 900L)
    }

    @Test
    fun `what each repository saves reads back, and erase removes all of it`() = runBlocking {
        val group = groups.create("Projects", 10L)!!
        val meeting = recordMeeting(group)
        // The padded text reads back trimmed, as the notes check below expects.
        val note = notes.create(NewNote(meeting, "  Call the bank  ", anchorMs = 300L), 1_500L)!!
        val page = pages.create("Plan", PageKind.PLAIN, group, "Buy paint", 1_600L)!!
        val agent = agents.create(AgentDraft("Coach", "", "Be brief", "/coach"), 1_700L)
        val connection = store.add(NewConnection("anthropic", "Claude", null, "secret:1", emptyList(), null, 1L, 1L))
        // Both saves return true for the same folder; the second replaces the current text and
        // keeps the first as a version, which the undo below restores.
        assertTrue(memories.save(group, "Paint is blue", "Colours", "h1", "first", 1_800L))
        assertTrue(memories.save(group, "Paint is green", "Colours", "h2", "changed", 1_900L))

        val segments = meetings.segments(meeting)!!
        assertEquals(listOf("We approved the budget", "Next week"), segments.map { it.text })
        assertEquals(listOf(TimedWord("budget", 0, 400)), segments.first().words)
        val speaker = meetings.speakers(meeting.value).single()
        assertEquals("Ana", speaker.name)
        assertEquals(speaker.id, segments.first().speakerId)
        assertEquals(MeetingStatus.DONE, meetings.meeting(meeting)!!.status)
        assertEquals(group, meetings.meeting(meeting)!!.groupId)
        assertEquals(listOf("Call the bank"), notes.notes(meeting).map { it.text })
        assertEquals(note.id, notes.notes(meeting).single().id)
        assertEquals("Buy paint", pages.text(page.id))
        assertEquals(group, pages.page(page.id)!!.groupId)
        assertEquals(listOf("Projects"), groups.groups().map { it.name })
        assertEquals("/coach", agents.agent(agent)!!.command)
        assertEquals(listOf("Claude"), store.connections().map { it.displayName })
        // The stored connection reads back equal to what add returned.
        assertEquals(connection, store.connection(connection.id))
        assertEquals("Paint is green", memories.memory(group)!!.text)
        // Undoing the change brings the first text back.
        assertTrue(memories.undo(memories.versions(group).first().id))
        assertEquals("Paint is blue", memories.memory(group)!!.text)

        // eraseAll is the only write between the two halves, so every emptiness check below
        // depends on it.
        SqlLocalData(driver, io).eraseAll()

        // Segments of a meeting that no longer exists may come back as null or as empty; either
        // passes.
        assertTrue(meetings.segments(meeting).isNullOrEmpty())
        assertNull(meetings.meeting(meeting))
        assertTrue(notes.notes(meeting).isEmpty())
        assertTrue(pages.pages().isEmpty())
        assertTrue(groups.groups().isEmpty())
        assertTrue(agents.agents().isEmpty())
        assertTrue(store.connections().isEmpty())
        assertTrue(memories.all().isEmpty())
    }

    @Test
    fun `full-text search finds a word in a note and in a transcript segment`() = runBlocking {
        val meeting = recordMeeting(null)
        val page = pages.create("Groceries", PageKind.PLAIN, null, "milk", 1L)!!
        index.replace(page.id, 1L, listOf(NoteChunk(3, "", "page", "Remember the oat milk")))

        val noteHits = index.search(FtsQuery.of("oat")!!, 10)
        assertEquals(listOf(page.id to 3), noteHits.map { it.pageId to it.line })
        // The prefix "budg" finds the segment containing "budget", so segment search matches word
        // prefixes, while "nothing" matches no segment.
        val segmentHits = meetings.searchSegments("budg")
        assertEquals(listOf(meeting), segmentHits.map { it.meetingId })
        assertTrue(meetings.searchSegments("nothing").isEmpty())
    }
}
