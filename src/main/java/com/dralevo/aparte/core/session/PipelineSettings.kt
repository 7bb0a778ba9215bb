package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.diarization.DiarizationSettings
import com.dralevo.aparte.core.vad.VadSettings

/**
 * Durations are in milliseconds except ringSeconds, which is in seconds. The default 45-second
 * ring is 45,000 ms, more than twice the 20,000 ms maxSentenceMs default.
 */
data class PipelineSettings(
    val vad: VadSettings = VadSettings(),
    val sentencePauseMs: Long = 600,
    val marginMs: Long = 200,
    /** Forced cut for run-on speech with no pauses. */
    val maxSentenceMs: Long = 20_000,
    val ringSeconds: Int = 45,
    val tickIntervalMs: Long = 50,
    val echoHoldMs: Long = 150,
    val delayWarningMs: Long = 3_000,
    val maxPendingProvisional: Int = 8,
    val captionIntervalMs: Long = 700,
    val captionWindowMs: Long = 8_000,
    val captionMinSpeechMs: Long = 500,
    /** How often recording-load snapshots are taken while capturing. */
    val loadCheckMs: Long = 5_000,
    /** How often the silence auto-stop condition is evaluated while capturing. */
    val autoStopCheckMs: Long = 1_000,
    /** Speaker recognition settings. */
    val diarization: DiarizationSettings = DiarizationSettings(),
    /** Number of saved speaker colours. */
    val speakerColors: Int = 8,
)
