/*
 * Checks that the system-audio probe tells silence from sound: each case replays a call built from
 * the given samples through fake capture devices, then compares the probe's verdict.
 */
package com.dralevo.aparte.core.session

import com.dralevo.aparte.app.desktop.fake.FakeCaptureDevices
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SystemAudioProbeTest {
    /** The check on the replayed call's devices, which play in real time. */
    private fun check(dir: File, samples: FloatArray) = runBlocking { SystemAudioProbe(FakeCaptureDevices(call(dir, samples))).check() }

    @Test
    fun `the system-audio check hears sound and reports silence`() {
        // Each case gets its own subdirectory, so the two replayed calls are built apart.
        val dir = Files.createTempDirectory("probe").toFile()
        assertEquals(SystemAudioCheck.SILENT, check(File(dir, "silent"), silence(3.0)))
        assertEquals(SystemAudioCheck.HEARD, check(File(dir, "voice"), Voice.HIGH.say(1.0)))
    }
}
