package com.dralevo.aparte.core.session

import com.dralevo.aparte.app.desktop.fake.FakeCall
import com.dralevo.aparte.app.desktop.fake.FakeCallSource
import com.dralevo.aparte.app.desktop.fake.FakeCapturePermissions
import com.dralevo.aparte.core.assets.ModelLocator
import com.dralevo.aparte.core.audio.AudioSource
import com.dralevo.aparte.core.audio.EchoProcessor
import com.dralevo.aparte.core.common.DispatcherProvider
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.secrets.KeySealer
import com.dralevo.aparte.core.secrets.MemorySecretStore
import com.dralevo.aparte.core.storage.Drivers
import com.dralevo.aparte.core.storage.SqlMeetingRepository
import com.dralevo.aparte.core.storage.SqlVoiceProfileStore
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.TestScope

const val RATE = 16_000

/** Two synthetic voices: a harmonic tone spoken in 300 ms syllables, shaped by two formants. */
enum class Voice(val f0: Double, val formants: List<Pair<Double, Double>>) {
    LOW(110.0, listOf(700.0 to 300.0, 1200.0 to 300.0)),
    HIGH(220.0, listOf(400.0 to 250.0, 2300.0 to 400.0));

    fun say(seconds: Double): FloatArray {
        var phase = 0.0
        val out = FloatArray((seconds * RATE).toInt()) { i ->
            val t = i.toDouble() / RATE
            phase += 2 * PI * f0 * (1 + 0.02 * sin(2 * PI * 5 * t)) / RATE
            var s = 0.0
            var h = 1
            while (h * f0 < 7_000) {
                val gain = formants.sumOf { (f, width) -> exp(-((h * f0 - f) / width).let { it * it }) } + 0.05
                s += gain / sqrt(h.toDouble()) * sin(h * phase)
                h++
            }
            if ((t * 1000) % 380 < 300) s.toFloat() else 0f
        }
        val peak = out.maxOf { kotlin.math.abs(it) }
        return FloatArray(out.size) { 0.3f * out[it] / peak }
    }
}

fun silence(seconds: Double) = FloatArray((seconds * RATE).toInt())

/** [phrases] phrases of 4 s by [voice], each followed by a 0.8 s pause. */
fun talk(voice: Voice, phrases: Int) = (1..phrases).fold(FloatArray(0)) { all, _ -> all + voice.say(4.0) + silence(0.8) }

/** Writes [samples] as a 16 kHz mono 16-bit WAV file, the form the replayed capture reads. */
fun wav(file: File, samples: FloatArray): File {
    val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    samples.forEach { data.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data.capacity())
    return file.apply { writeBytes(header.array() + data.array()) }
}

/** [samples] as the call the capture folder holds, one system-side WAV file, played without lead-in or gap. */
fun call(dir: File, samples: FloatArray): FakeCall {
    wav(File(dir.apply { mkdirs() }, "1-system.wav"), samples)
    return FakeCall.load(dir, leadMs = 0, gapMs = 0)!!
}

/**
 * The replayed call's devices as FakeCaptureDevices makes them, one FakeCallSource a channel, but
 * paced by the test's virtual clock (FakeCaptureDevices paces by System.nanoTime), and failing on
 * demand as a lost device does.
 */
class ReplayDevices(private val scope: TestScope, var call: FakeCall) : CaptureDevices {
    var failure: Exception? = null

    override fun system(config: RecordingConfig): AudioSource = source(SourceKind.SYSTEM)
    override fun microphone(config: RecordingConfig): AudioSource = source(SourceKind.MICROPHONE)
    override fun echoProcessor(): EchoProcessor? = null

    private fun source(kind: SourceKind) =
        FakeCallSource(kind, call.track(kind), nanos = { scope.testScheduler.currentTime * 1_000_000 }) { ms ->
            delay(ms)
            failure?.let { throw it }
        }
}

/** A session wired as the program wires it, on the test's virtual clock, with the placeholder models of stubs/. */
class SessionRig(val test: TestScope, track: FloatArray, withVoices: Boolean = false) {
    val dir: File = Files.createTempDirectory("session").toFile()
    val devices = ReplayDevices(test, call(File(dir, "call"), track))
    private val dispatcher = kotlinx.coroutines.test.StandardTestDispatcher(test.testScheduler)
    private val driver = Drivers.inMemory()
    val repository = SqlMeetingRepository(driver, dispatcher)
    val voices = VoiceProfiles(SqlVoiceProfileStore(driver, dispatcher), KeySealer(MemorySecretStore()), { 1_700_000_000_000 })
    val runtime = SherpaSpeechRuntime(ModelLocator(File(dir, "models"), File("stubs/models")), test.backgroundScope, dispatcher)
    val session = RecordingSession(
        scope = test.backgroundScope,
        devices = devices,
        permissions = FakeCapturePermissions(),
        runtime = runtime,
        repository = repository,
        dispatchers = object : DispatcherProvider {
            override val default = dispatcher
            override val io = dispatcher
            override val transcription = dispatcher
            override val diarization = dispatcher
        },
        clock = { test.testScheduler.currentTime * 1_000_000 },
        wallClock = { 1_700_000_000_000 + test.testScheduler.currentTime },
        identify = voices.takeIf { withVoices },
    )
}

val systemOnly = RecordingConfig(captureMicrophone = false)
