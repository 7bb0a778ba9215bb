package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioFrame
import com.dralevo.aparte.core.audio.ContinuousStream
import com.dralevo.aparte.core.audio.LevelMeter
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.TimedWord
import com.dralevo.aparte.core.vad.SpeechSegment
import kotlin.jvm.internal.Ref

@Suppress("LongParameterList")
class RecordingSession(
    private val tuning: StreamTuning,
    private val machine: SessionStateMachine,
    private val cleanSamples: (Long) -> Boolean,
    private val onUtterance: (Utterance) -> Unit,
    private val onState: (RecordingState) -> Unit = {},
    private val onSystemChannel: (SystemChannelStatus, kotlin.time.Duration?) -> Unit = { _, _ -> },
) : RecorderControl, SpeakerCorrections {
    private class Channel(
        val kind: SourceKind,
        val pipeline: ChannelPipeline,
        val stream: ContinuousStream = ContinuousStream(),
        val meter: LevelMeter = LevelMeter(),
    ) {
        var lagNanos: Long? = null

        var peakLagNanos: Long = 0L

        var idleSamples: Long = 0L

        var droppedNanos: Long = 0L
    }

    private var spoke = false

    /** Maps a sample index of the channel's stream to meeting time in milliseconds. */
    private fun channelSampleMs(
        created: Ref.ObjectRef<Channel>,
        sample: Long,
    ): Long {
        // A null element throws the same exception Kotlin raises for an unset lateinit property,
        // so converting a sample before the channel is stored fails at once rather than returning
        // a wrong time.
        val channel = created.element
            ?: throw UninitializedPropertyAccessException("lateinit property created has not been initialized")
        return toMeetingMs(channel.stream.nanosAt(sample))
    }

    /**
     * Marks that speech was heard and hands the segment to the speaker
     * tracker, if there is one.
     */
    private fun onChannelSpeech(
        speakers: SpeakerTracker?,
        toMs: (Long) -> Long,
        segment: SpeechSegment,
    ) {
        // Set before the null check on the tracker, so speech counts as heard even when no speaker
        // tracking is configured.
        spoke = true
        speakers?.submit(segment, toMs)
    }

    private fun wordText(it: TimedWord) = it.text

    private fun speakerName(
        names: SpeakerBook?,
        speakerId: Long,
    ) = names?.name(speakerId)

    private fun speakerRecognized(
        names: SpeakerBook?,
        speakerId: Long,
    ) = names?.recognized(speakerId) ?: false

    private fun speakerOrdinal(
        names: SpeakerBook?,
        speakerId: Long,
    ) = names?.ordinal(speakerId)

    private companion object

    private sealed interface Event {
        class Frame(
            val frame: AudioFrame,
        ) : Event

        data object Tick : Event
    }
}
