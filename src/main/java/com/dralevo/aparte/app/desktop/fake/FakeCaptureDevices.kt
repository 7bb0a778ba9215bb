package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.audio.AudioSource
import com.dralevo.aparte.core.audio.EchoProcessor
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.CaptureDevices
import com.dralevo.aparte.core.session.RecordingConfig

/**
 * The scripted call as an audio source: a [CaptureDevices] that hands
 * each channel of a [FakeCall] to the pipeline, with no echo
 * cancellation.
 */
class FakeCaptureDevices(
    private val call: FakeCall,
) : CaptureDevices {
    /**
     * config is ignored: the format is fixed by the call's files. Each source takes its start time
     * when collected, so the channels stay aligned only if both are collected together.
     */
    override fun system(config: RecordingConfig): AudioSource =
        FakeCallSource(SourceKind.SYSTEM, call.track(SourceKind.SYSTEM))

    override fun microphone(config: RecordingConfig): AudioSource =
        FakeCallSource(SourceKind.MICROPHONE, call.track(SourceKind.MICROPHONE))

    // The fake call has no speaker leaking into the microphone.
    override fun echoProcessor(): EchoProcessor? = null
}
