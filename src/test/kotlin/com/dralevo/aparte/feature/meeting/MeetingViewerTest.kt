package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.BuiltInTypes
import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.ai.skills.SentenceFixResult
import com.dralevo.aparte.core.storage.SqlMeetingGroupRepository
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class MeetingViewerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a past meeting opens with its info, and a sentence is edited by hand and sent to the AI to fix`(): Unit = runBlocking {
        Store(dir).use { store ->
            Ai(store).use { ai ->
                ai.connect()
                val id = store.meeting("Budget review", 1 to "We aproved the budjet.", 2 to "I'll send the numbers.", 1 to "Thanks.")
                val viewer = MeetingViewer(store.meetings, ai.format, store.scope)
                viewer.open(id, null, 1)
                val shown = viewer.state.await { it.sentences.size == 3 }
                assertEquals("Budget review", shown.header?.title)
                assertEquals(listOf(1, 2, 1), shown.sentences.map { it.speaker })

                val a = store.assistant
                val info = MeetingInfoPresenter(store.meetings, a, store.notes, SqlMeetingGroupRepository(store.driver, Dispatchers.IO), a, BuiltInTypes.source, store.scope)
                info.follow(id)
                val read = assertNotNull(info.state.await { it != null })
                assertEquals(6_000L, read.durationMs)
                assertEquals(2, read.people)
                // Speaker 1 spoke twice as long as speaker 2.
                assertEquals(listOf(67, 33), read.talk.map { it.percent })
                assertEquals(0, read.ai.sends)

                val fix = SentenceFix(store.meetings, a, a, a, ai.providers, { 10_000L }, ai.format)
                val fixer = object : SentenceFixer {
                    override suspend fun fix(segmentId: Long, sentence: String): SentenceFixResult = fix.fix(id, segmentId, sentence)
                }
                val editor = SentenceEditor(viewer, fixer, store.scope)
                editor.edit(shown.sentences[2])
                editor.save("Thanks, Bruno.")
                viewer.state.await { it.sentences[2].text == "Thanks, Bruno." && it.sentences[2].edited }

                // The fix goes to the AI server and comes back through the fix rules: the stand-in's
                // answer keeps too little of the sentence, so the editor says there is nothing to fix.
                editor.fix(shown.sentences[0])
                // The spinner clears before the outcome is set, on the fix's thread: wait for the outcome.
                withTimeout(5_000) { while (editor.notice == null && editor.draft == null) delay(10) }
                assertEquals(null, editor.fixing)
                assertEquals(shown.sentences[0].key to SentenceEditStrings.NOTHING, editor.notice)
                assertEquals(null, editor.draft)
                // The call to the AI is counted in the meeting's info, by model.
                val counted = info.state.await { (it?.ai?.sends ?: 0) > 0 }!!.ai
                assertEquals(listOf("Local model"), counted.models.map { it.name })
            }
        }
    }
}
