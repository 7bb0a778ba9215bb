/*
 * Checks that the recording settings presenter keeps each choice in the recording defaults, and
 * that the speech models pane reports a failed download. A mutable fake audio catalog stands in
 * for the system's devices, so one device can be taken away between refreshes. The download goes
 * through a mock HTTP engine that always throws, with no retries, so it fails at the first
 * attempt. The speech pane must be refreshed before a download is offered.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.assets.InstallProblem
import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.assets.InstalledModels
import com.dralevo.aparte.core.assets.ModelAsset
import com.dralevo.aparte.core.assets.ModelDownloader
import com.dralevo.aparte.core.assets.ModelFile
import com.dralevo.aparte.core.assets.ModelKind
import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.audio.AudioApp
import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.audio.InputDevice
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.session.RecordingDefaults
import com.dralevo.aparte.core.session.SherpaSpeechRuntime
import io.ktor.client.engine.mock.MockEngine
import java.io.File
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class RecordingSettingsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Two input devices; the test later drops the second to act as unplugging it.
     */
    private val catalog = object : AudioCatalog {
        var devices = listOf(InputDevice("built-in", "MacBook Microphone", true), InputDevice("usb-1", "USB Mic", false))
        override fun inputDevices() = devices
        override fun audioApps() = emptyList<AudioApp>()
    }

    @Test
    fun `microphone, language, captions, auto-stop and the floating bar are kept, and a failed model download is reported`() = runBlocking<Unit> {
        SettingsWorld(dir).use { w ->
            val recording = RecordingSettingsPresenter(RecordingDefaults(w.store), catalog, w.scope)
            recording.refresh()
            recording.setMicrophone("usb-1")
            // An id the catalog does not list is ignored, so the USB microphone stays chosen, as
            // the awaited state shows.
            recording.setMicrophone("unplugged")
            recording.setLanguage(LanguageHint.PT_BR)
            recording.setCaptions(false)
            recording.setAutoStopSilence(10)
            recording.setAutoStopCountdown(30)
            recording.setBarShown(false)
            recording.setBarLines(6)
            recording.setBarOpacity(70)
            // Each choice is written on its own, so the state is waited for until all of them are back.
            recording.state.await {
                it.microphone?.uid == "usb-1" && it.microphone?.name == "USB Mic" && it.language == LanguageHint.PT_BR && !it.captions &&
                    it.autoStop.silenceMinutes == 10 && it.autoStop.countdownSeconds == 30 &&
                    !it.bar.show && it.bar.lines == 6 && it.bar.opacity == 70
            }
            // Unplugged, the chosen microphone stays chosen and is listed as disconnected.
            catalog.devices = catalog.devices.take(1)
            recording.refresh()
            // The selected option stays on the USB microphone and is labelled as disconnected.
            assertEquals(SettingsStrings.disconnected("USB Mic"), recording.state.value.options[recording.state.value.selected].label)

            val locator = ModelLocator(File(dir, "models"))
            // A single small file at a host that cannot resolve, so nothing could download even
            // without the mock engine.
            val asset = ModelAsset(ModelKind.VAD, "tiny", "Tiny", "MIT", "test", listOf(ModelFile("tiny.onnx", "https://models.invalid/tiny.onnx", "00", 4)), "https://models.invalid")
            // The mock engine throws on every request, and the empty retry list means the first
            // failure is final.
            val installer = ModelDownloader(locator, InstalledModels(locator), w.scope, MockEngine { throw IOException("unreachable") }, listOf(asset), retryDelaysMs = emptyList())
            val speech = SpeechModelsPresenter(installer, SherpaSpeechRuntime(locator, w.scope, Dispatchers.IO), Recorder(), w.scope)
            // Opening the page checks what is installed; only then is a download offered.
            speech.refresh()
            speech.state.await { it.install is InstallState.NotInstalled }
            speech.download()
            val failed = assertIs<InstallState.Failed>(speech.state.await { it.install is InstallState.Failed }.install)
            // An IOException from the engine is reported as a network problem.
            assertIs<InstallProblem.Network>(failed.problem)
        }
    }
}
