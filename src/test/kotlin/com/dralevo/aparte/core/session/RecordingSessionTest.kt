package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioFailure
import com.dralevo.aparte.core.audio.AudioSourceException
import com.dralevo.aparte.core.model.EndReason
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.SourceKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest

class RecordingSessionTest {
    @Test
    fun `a recording starts, pauses, resumes and stops, and its meeting and segments are saved`() = runTest {
        val rig = SessionRig(this, talk(Voice.LOW, 2))
        assertTrue(rig.session.start(systemOnly))
        val id = assertIs<RecordingState.Recording>(rig.session.state).meetingId
        delay(10_000)
        rig.session.pause()
        assertIs<RecordingState.Paused>(rig.session.state)
        val paused = rig.session.snapshot.value.elapsedMs
        delay(5_000)
        // The replayed call starts again on resume: its first phrase once more.
        rig.session.resume()
        delay(4_500)
        rig.session.stop()
        assertEquals(RecordingState.Done(id), rig.session.state)
        val meeting = rig.repository.meeting(id)!!
        assertEquals(MeetingStatus.DONE, meeting.status)
        // The paused five seconds don't count.
        assertEquals(paused + 4_500, meeting.durationMs)
        assertEquals(meeting.durationMs, rig.session.snapshot.value.elapsedMs)
        val segments = rig.repository.segments(id).orEmpty()
        assertEquals(3, segments.size)
        assertTrue(segments.all { it.text.isNotBlank() && it.source == SourceKind.SYSTEM })
    }

    @Test
    fun `a capture that fails marks the meeting interrupted`() = runTest {
        val rig = SessionRig(this, talk(Voice.LOW, 2))
        rig.session.start(systemOnly)
        val id = assertIs<RecordingState.Recording>(rig.session.state).meetingId
        delay(6_000)
        rig.devices.failure = AudioSourceException(AudioFailure.DEVICE_LOST, "unplugged")
        delay(1_000)
        assertEquals(RecordingState.Interrupted(id, AudioFailure.DEVICE_LOST, "unplugged"), rig.session.state)
        assertEquals(MeetingStatus.INTERRUPTED, rig.repository.meeting(id)?.status)
        // The sentence cut short by the failure is kept too.
        assertEquals(2, rig.repository.segments(id).orEmpty().size)
    }

    @Test
    fun `speech becomes provisional then final sentences, with captions`() = runTest {
        val rig = SessionRig(this, talk(Voice.LOW, 2))
        val seen = mutableListOf<SessionSnapshot>()
        backgroundScope.launch { rig.session.snapshot.collect { seen += it } }
        rig.session.start(systemOnly)
        delay(12_000)
        rig.session.stop()
        val sentences = seen.flatMap { it.sentences }
        val captioned = sentences.indexOfFirst { !it.final && it.caption.isNotBlank() }
        val provisional = sentences.indexOfFirst { !it.final && it.text.isNotBlank() }
        val final = sentences.indexOfFirst { it.final }
        assertTrue(captioned in 0 until provisional, "a caption comes before the sentence's provisional text")
        assertTrue(provisional < final)
        val last = rig.session.snapshot.value.sentences
        assertEquals(2, last.size)
        assertTrue(last.all { it.final && it.text.isNotBlank() && it.segmentId != null })
    }

    @Test
    fun `auto-stop proposes the end after the set silence and keep-recording cancels it`() = runTest {
        val rig = SessionRig(this, talk(Voice.LOW, 1) + silence(8.0) + talk(Voice.LOW, 1))
        rig.session.start(systemOnly.copy(autoStop = AutoStopConfig(silenceMs = 3_000, countdownMs = 2_000)))
        delay(8_000)
        val notice = assertNotNull(rig.session.snapshot.value.autoStop)
        assertEquals(EndReason.SILENCE, notice.reason)
        rig.session.keepRecording()
        delay(1_000)
        assertNull(rig.session.snapshot.value.autoStop)
        assertIs<RecordingState.Recording>(rig.session.state)
        // After the next speech, the countdown runs out and ends the meeting.
        delay(20_000)
        val id = assertIs<RecordingState.Done>(rig.session.state).meetingId
        assertEquals(EndReason.SILENCE, rig.repository.meeting(id)?.endReason)
    }
}
