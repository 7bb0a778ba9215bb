/*
 * Walks the note assistant through one session over a real notebook and a local AI server. A
 * question's answer edits the note and that edit is undone, a fill is offered when a linked
 * meeting ends, and a file is dropped into the note. NotePresenter owns the page text, and the
 * assistant reads and writes through it, so each step waits on both state flows before the next
 * one starts. The server answers with the words it was sent, which is why a reply is checked for
 * the question itself.
 */
package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.DocAssist
import com.dralevo.aparte.ai.skills.EverythingAsk
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.storage.NewSegment
import com.dralevo.aparte.core.storage.SqlNoteChatRepository
import com.dralevo.aparte.ui.assistant.AttachStatus
import com.dralevo.aparte.ui.designsystem.Transfer
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import localai.LocalAiServer
import org.junit.jupiter.api.io.TempDir

class NoteAssistantTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the assistant answers about the note, edits it and undoes the edit, fills it from a transcript and takes a file`() = runBlocking {
        NoteFixture(dir).use { f ->
            LocalAiServer().use { server ->
                val ai = NoteAi(f, server)
                ai.connect()
                // One slot of buffer, so emitting the meeting's end does not wait for the
                // assistant to collect it.
                val ended = MutableSharedFlow<MeetingId>(extraBufferCapacity = 1)
                val note = NotePresenter(f.pages, f.clock, f.scope, attachments = f.attachments)
                val assistant = NoteAssistant(
                    note, DocAssist(ai.store, ai.providers, f.clock), EverythingAsk(ai.store, ai.providers, f.clock),
                    EverythingSearch(f.meetings, f.pages, f.format), ai.store, ai.store, f.clock, f.format, f.scope,
                    attachments = f.attachments, transcripts = NoteTranscripts(f.meetings),
                    repository = SqlNoteChatRepository(f.driver, f.single), endedMeetings = ended,
                )
                // The meeting is created but not finished, so it is still open when the note links
                // to it.
                val meeting = f.meetings.create(1_000L, LanguageHint.EN, "Kick-off")
                f.meetings.appendSegment(meeting, NewSegment(0, 900, "The launch moves to March", emptyList(), SourceKind.MICROPHONE))
                val uid = assertNotNull(f.meetings.uid(meeting))
                // The note embeds the meeting by its uid, which is what NoteTranscripts uses to
                // find the transcript.
                val text = "# Launch\n\nDate: April\n\n${NoteLinks.embed("Kick-off", uid)}\n"
                val page = assertNotNull(note.create("Launch", text))
                note.follow(page.id)
                note.state.until { it.loaded }
                // canPrompt is awaited for this page id, so the assistant has bound to the new
                // note before anything is sent.
                assistant.state.until { it.pageId == page.id && it.canPrompt }

                // A question about the note comes back as a reply, and the edit it carries applies.
                assistant.suggest("When is the launch?")
                val asked = assistant.state.until { !it.busy && it.entries.lastOrNull()?.pending == false }.entries.last()
                assertTrue("When is the launch?" in asked.reply.orEmpty(), asked.toString())
                // changed marks that the reply carried an edit, and the next check confirms the
                // note text now differs from the original.
                assertTrue(asked.changed, asked.toString())
                assertTrue(note.state.value.text != text)
                // The latest edit is the one that can be undone, identified by its entry id.
                assertEquals(asked.id, assistant.state.value.undoable)
                assistant.undo(asked.id)
                assertEquals(text, note.state.until { it.text == text }.text)
                // Undo restores the exact earlier text and flags the entry instead of removing it.
                assertTrue(assistant.state.value.entries.last().undone)

                // The meeting the note shows ends: the note is offered a fill from its transcript.
                assertTrue("The launch moves to March" in NoteTranscripts(f.meetings).of(text).single().transcript)
                assistant.watchTranscript(page.id, meeting)
                // The meeting is finished first and announced afterwards, so its transcript is
                // complete when the assistant reacts.
                f.meetings.finish(meeting, MeetingStatus.DONE, 2_000L, 900L)
                ended.emit(meeting)
                assistant.state.until { it.offeringFill }
                assistant.fillFromTranscript()
                val filled = assistant.state.until { !it.busy && it.entries.last().request == NoteStrings.FILL_FROM_TRANSCRIPT_REQUEST && !it.entries.last().pending }
                // Once the fill has run, the offer is withdrawn.
                assertTrue(filled.entries.last().changed && !filled.fillOffer)

                // A dropped file lands in the note and rides along with the next request.
                val file = File(dir, "agenda.txt").apply { writeText("Agenda: budget review") }
                // drop returns true when it accepts the transfer; the file is then attached in the
                // background until its status reads READY.
                assertTrue(assistant.drop(Transfer(files = listOf(file.path))))
                assistant.state.until { s -> s.attached.any { it.name == "agenda.txt" && it.status == AttachStatus.READY } }
                // The file is embedded in the note text as a wiki-style link.
                assertTrue("![[agenda.txt]]" in note.state.value.text)
                assistant.type("Summarize the agenda")
                assistant.send()
                val sent = assistant.state.until { !it.busy && it.entries.last().request == "Summarize the agenda" && !it.entries.last().pending }
                // The next request lists the attached file by name.
                assertEquals(listOf("agenda.txt"), sent.entries.last().files)
            }
        }
    }
}
