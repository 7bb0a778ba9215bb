/*
 * Tests RecorderPresenter against a SessionRig that plays a scripted stream of talk and silence
 * under runTest's virtual time, so delays of several seconds pass without real waiting. The helper
 * builds the presenter with an in-memory settings store, a catalog with one microphone, a fixed
 * clock and a single meeting type, and can add prepare and showActive callbacks. One test walks
 * from the setup sheet to a saved meeting; the other covers the prepare prompt, the busy sheet and
 * a lost device.
 */
package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.audio.AudioApp
import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.audio.AudioFailure
import com.dralevo.aparte.core.audio.AudioSourceException
import com.dralevo.aparte.core.audio.InputDevice
import com.dralevo.aparte.core.common.FixedTimeFormat
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.MeetingTypeOption
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.SessionRig
import com.dralevo.aparte.core.session.Voice
import com.dralevo.aparte.core.session.silence
import com.dralevo.aparte.core.session.talk
import com.dralevo.aparte.core.storage.Drivers
import com.dralevo.aparte.core.storage.SqlAssistantStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.TimeZone

class RecorderPresenterTest {
    /**
     * The catalog offers one microphone, desk, and no audio apps, so setup lists exactly one
     * device.
     */
    private val catalog = object : AudioCatalog {
        override fun inputDevices() = listOf(InputDevice("desk", "Desk microphone", true))
        override fun audioApps() = emptyList<AudioApp>()
    }

    /**
     * Passing prepare makes a new meeting ask before it starts, and showActive counts jumps to the
     * recording already running.
     */
    private fun TestScope.recorder(rig: SessionRig, prepare: (suspend (Long?) -> Unit)? = null, showActive: () -> Unit = {}): Pair<RecorderPresenter, RecordingDefaults> {
        // The store runs on a dispatcher tied to the test scheduler, so its work moves forward
        // with virtual time.
        val defaults = RecordingDefaults(SqlAssistantStore(Drivers.inMemory(), StandardTestDispatcher(testScheduler)))
        // backgroundScope is cancelled when the test ends, so the presenter's loops do not keep
        // runTest waiting.
        val presenter = RecorderPresenter(
            rig.session, catalog, { true }, defaults, backgroundScope,
            clock = { 1_700_000_000_000 }, format = FixedTimeFormat(TimeZone.UTC),
            types = { listOf(MeetingTypeOption("one-on-one", "One-on-one")) },
            prepare = prepare, showActive = showActive,
        )
        return presenter to defaults
    }

    @Test
    fun `the setup sheet starts a recording that pauses, resumes and stops into a saved meeting`() = runTest {
        // The script is low-voice talk, then silence, then high-voice talk, in that order.
        val rig = SessionRig(this, talk(Voice.LOW, 2) + silence(2.0) + talk(Voice.HIGH, 1))
        val (presenter, defaults) = recorder(rig)
        presenter.openSetup()
        // The short delay lets setup load its microphones and meeting types.
        delay(100)
        val setup = presenter.state.value
        assertTrue(setup.inSetup)
        assertEquals(listOf("Desk microphone"), setup.microphones.map { it.name })
        // The only meeting type offered is chosen by default.
        assertEquals("one-on-one", setup.config.typeId)
        presenter.setName("Weekly sync")
        // The padding is trimmed before saving, as the saved context shows below.
        presenter.setContext("  Budget and hiring  ")
        presenter.setMicrophone("desk")
        presenter.start()
        // Six virtual seconds of recording must show as running, with elapsed time above zero.
        delay(6_000)
        val recording = presenter.state.value
        assertEquals(RecorderPhase.RECORDING, recording.phase)
        assertTrue(!recording.inSetup && recording.running && recording.elapsedMs > 0)
        presenter.pause()
        delay(1_000)
        assertEquals(RecorderPhase.PAUSED, presenter.state.value.phase)
        presenter.resume()
        delay(8_000)
        assertEquals(RecorderPhase.RECORDING, presenter.state.value.phase)
        presenter.stop()
        delay(1_000)
        assertEquals(RecorderPhase.IDLE, presenter.state.value.phase)
        // The first meeting saved in the rig's repository has id 1.
        val meeting = rig.repository.meeting(MeetingId(1))!!
        assertEquals("Weekly sync", meeting.title)
        assertEquals("Budget and hiring", meeting.context)
        assertEquals(MeetingStatus.DONE, meeting.status)
        assertTrue(rig.repository.segments(meeting.id).isNotEmpty())
        // The chosen type is remembered for the next recording.
        assertEquals("one-on-one", defaults.current().typeId)
    }

    @Test
    fun `a start while recording shows the busy sheet, a new meeting asks to prepare, and a lost device shows the problem`() = runTest {
        val rig = SessionRig(this, talk(Voice.LOW, 3))
        val prepared = mutableListOf<Long?>()
        var shown = 0
        val (presenter, _) = recorder(rig, prepare = { prepared += it }, showActive = { shown++ })
        // The delay lets the presenter settle before newMeeting is called.
        delay(100)
        // With a prepare step and a ready provider, a new meeting asks first.
        presenter.newMeeting(groupId = null)
        assertTrue(presenter.state.value.asking)
        presenter.prepareMeeting()
        delay(100)
        // prepare is called once, with the null group id passed to newMeeting.
        assertEquals(listOf<Long?>(null), prepared)
        assertTrue(!presenter.state.value.asking)

        presenter.startNow()
        delay(3_000)
        assertEquals(RecorderPhase.RECORDING, presenter.state.value.phase)
        presenter.newMeeting()
        // A new meeting while one is recording opens the busy sheet instead of a setup.
        assertTrue(presenter.state.value.busy)
        presenter.goToActive()
        // goToActive calls showActive once and closes the busy sheet.
        assertEquals(1, shown)
        assertTrue(!presenter.state.value.busy)

        // Setting a failure makes the rig's device source fail; within a second the presenter must
        // show it as an interrupted recording, with the exception's message as the detail, and go
        // back to idle.
        rig.devices.failure = AudioSourceException(AudioFailure.DEVICE_LOST, "unplugged")
        delay(1_000)
        val problem = assertIs<RecorderProblem.Interrupted>(presenter.state.value.problem)
        assertEquals("unplugged", problem.detail)
        assertEquals(RecorderPhase.IDLE, presenter.state.value.phase)
        presenter.dismissProblem()
        assertEquals(null, presenter.state.value.problem)
    }
}
