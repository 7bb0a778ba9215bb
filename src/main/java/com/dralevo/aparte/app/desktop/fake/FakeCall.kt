package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.model.SourceKind
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

/**
 * The scripted call a fake session plays: both device channels,
 * aligned sample by sample, ready to be carved into frames.
 *
 * Each channel's audio is a sequence of utterance files
 * (`<index>-<system|mic>.wav`), spliced with the same silences in both
 * channels.
 */
class FakeCall(
    val system: FloatArray,
    val microphone: FloatArray,
) {
    /**
     * Every call built by of passes, since it sizes both channels alike; a hand-built pair of
     * unequal length throws here.
     */
    init {
        require(system.size == microphone.size) {
            "the two channels of the fake call have the same length"
        }
    }

    /**
     * 16000 samples per second, truncated: 24000 samples give 1500 ms.
     */
    val durationMs: Long
        get() = system.size * 1000L / 16000

    /** The samples one channel plays. */
    fun track(kind: SourceKind): FloatArray =
        if (kind == SourceKind.MICROPHONE) microphone else system

    companion object {
        /** The folder a fake call lives in. */
        const val FOLDER = "call"

        /** Silence before the first utterance. */
        const val LEAD_MS = 1500L

        /** Silence after every utterance. */
        const val GAP_MS = 600L

        // Pinned and numbered: a stray file in the folder must not
        // change the play order.
        private val NAME = Regex("""\d+-(system|mic)\.wav""")

        /** The fake call in a folder, or null when there is none. */
        fun load(
            dir: File,
            leadMs: Long = LEAD_MS,
            gapMs: Long = GAP_MS,
        ): FakeCall? {
            // A missing folder or one that cannot be listed counts as empty, so load returns null.
            val files = (dir.listFiles() ?: emptyArray())
                .filter { it.name.matches(NAME) }
                .sortedWith(compareBy<File> { it.name.substringBefore('-').toBigInteger() }.thenBy { it.name })
            if (files.isEmpty()) return null
            return of(
                files.map { file ->
                    val kind = if (file.name.endsWith("-mic.wav")) {
                        SourceKind.MICROPHONE
                    } else {
                        SourceKind.SYSTEM
                    }
                    kind to read(file)
                },
                leadMs,
                gapMs,
            )
        }

        /**
         * Line the files up: `kind to samples` in play order, spliced
         * with the lead-in before the first and the gap after every one.
         */
        fun of(
            lines: List<Pair<SourceKind, FloatArray>>,
            leadMs: Long = LEAD_MS,
            gapMs: Long = GAP_MS,
        ): FakeCall {
            // At 16 kHz, 1500 ms gives 24000 samples and 600 ms gives 9600.
            fun samplesOf(ms: Long) =
                (ms * 16000 / 1000).toInt()

            val lead = samplesOf(leadMs)
            val gap = samplesOf(gapMs)
            // With the defaults, two 16000-sample lines give 24000 + 2 × (16000 + 9600) = 75200
            // samples.
            val size = lead + lines.sumOf { it.second.size + gap }
            val system = FloatArray(size)
            val microphone = FloatArray(size)
            // Each utterance gets its own stretch of time; the other channel stays zero there, so
            // lines never overlap.
            var at = lead
            for ((kind, samples) in lines) {
                val channel =
                    if (kind == SourceKind.MICROPHONE) microphone else system
                samples.copyInto(channel, destinationOffset = at)
                at += samples.size + gap
            }
            return FakeCall(system, microphone)
        }

        /**
         * Decode a mono 16 kHz WAV into signed-PCM16 and then into
         * normalized floats.
         */
        fun read(file: File): FloatArray {
            val pcm = AudioFormat(
                16000f, 16, 1, true, false,
            )
            // The conversion below changes only encoding and sample size, so rate and channel
            // count must already match.
            val decoded = AudioSystem.getAudioInputStream(file).use { source ->
                require(
                    source.format.sampleRate == pcm.sampleRate &&
                        source.format.channels == 1,
                ) {
                    "${file.name} must be mono at 16000 Hz, " +
                        "not ${source.format.channels} channels at " +
                        "${source.format.sampleRate} Hz"
                }
                AudioSystem.getAudioInputStream(pcm, source).use { it.readAllBytes() }
            }
            // Little-endian, matching the false bigEndian flag of pcm.
            val shorts = ByteBuffer.wrap(decoded)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
            // Dividing by 32768 maps -32768..32767 into -1.0 up to just under 1.0.
            return FloatArray(shorts.remaining()) { shorts[it] / 32768f }
        }
    }
}
