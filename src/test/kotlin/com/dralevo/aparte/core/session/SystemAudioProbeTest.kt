package com.dralevo.aparte.core.session

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest

class SystemAudioProbeTest {
    @Test
    fun `the system-audio check hears sound and reports silence`() = runTest {
        val dir = Files.createTempDirectory("probe").toFile()
        val devices = TrackDevices(this, wav(dir, "silence.wav", silence(3.0)))
        assertEquals(SystemAudioCheck.SILENT, SystemAudioProbe(devices).check())
        devices.system = wav(dir, "voice.wav", silence(2.5) + Voice.HIGH.say(1.0))
        assertEquals(SystemAudioCheck.HEARD, SystemAudioProbe(devices).check())
    }
}
