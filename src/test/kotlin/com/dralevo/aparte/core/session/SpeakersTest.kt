package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.diarization.SpeakerEmbedder
import com.dralevo.aparte.core.model.TimedWord
import com.dralevo.aparte.core.vad.SpeechSegment
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest

class SpeakersTest {
    private val conversation = talk(Voice.LOW, 3) + silence(1.5) + talk(Voice.HIGH, 3)

    private suspend fun TestScope.record(rig: SessionRig, seconds: Long) {
        rig.session.start(systemOnly)
        delay(seconds * 1_000)
        rig.session.stop()
    }

    @Test
    fun `two voices become two speakers that can be recounted, merged, moved and named`() = runTest {
        val rig = SessionRig(this, conversation)
        val session = rig.session
        record(rig, 35)
        assertEquals(listOf(1, 2), session.snapshot.value.speakers)
        assertEquals(2, session.snapshot.value.review?.count)
        val byVoice = session.snapshot.value.sentences.groupBy { it.speaker }
        assertEquals(3, byVoice[1]?.size)
        assertEquals(3, byVoice[2]?.size)

        session.correctSpeakerCount(1)
        assertEquals(SpeakerReview(1, true, 1), session.snapshot.value.review)
        session.correctSpeakerCount(2)
        assertEquals(listOf(1, 2).size, session.snapshot.value.speakers.size)

        val (first, second) = session.snapshot.value.speakers
        session.mergeSpeakers(second, first)
        assertEquals(listOf(first), session.snapshot.value.speakers)
        val moved = session.snapshot.value.sentences.last()
        session.moveSentences(listOf(moved.segmentId!!), null)
        assertEquals(2, session.snapshot.value.speakers.size)
        session.nameSpeaker(first, "Ana")
        val sentences = session.snapshot.value.sentences
        assertEquals(5, sentences.count { it.name == "Ana" })
        assertNull(sentences.last().name)
    }

    @Test
    fun `a named voice is recognised in a later meeting, and a rejected one is not`() = runTest {
        val rig = SessionRig(this, talk(Voice.LOW, 6) + silence(1.5) + talk(Voice.HIGH, 1), withVoices = true)
        record(rig, 36)
        val low = rig.session.snapshot.value.sentences.first().speaker!!
        rig.session.nameSpeaker(low, "Ana")

        // The next meeting plays another call, and recognises Ana's voice in it.
        rig.devices.call = call(File(rig.dir, "next"), conversation)
        record(rig, 35)
        assertEquals(listOf("Ana"), rig.voices.known().map { it.name })
        val ana = rig.session.snapshot.value.sentences.filter { it.name == "Ana" }
        assertEquals(3, ana.size)
        assertTrue(ana.all { it.recognized })

        rig.session.rejectVoice(ana.first().speaker!!)
        assertTrue(rig.session.snapshot.value.sentences.none { it.name == "Ana" })
    }

    @Test
    fun `a sentence the voice model fails on gets no speaker, and the next one still gets its own`() = runTest {
        var calls = 0
        val model = object : SpeakerEmbedder {
            override fun embed(samples: FloatArray): FloatArray =
                if (calls++ == 0) error("the model failed") else floatArrayOf(1f, 0f)

            override fun close() {}
        }
        val tracker = SpeakerTracker(backgroundScope, { model }, StandardTestDispatcher(testScheduler))
        tracker.start()
        tracker.submit(SpeechSegment(0, FloatArray(16_000)), { it / 16 })
        tracker.submit(SpeechSegment(32_000, FloatArray(16_000)), { it / 16 })

        assertNull(tracker.pieces(listOf(0L..16_000L), listOf(TimedWord("oi", 0, 500))).single().label)
        assertNotNull(tracker.pieces(listOf(32_000L..48_000L), listOf(TimedWord("oi", 2_000, 2_500))).single().label)
    }
}
