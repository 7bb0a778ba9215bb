package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioApp
import com.dralevo.aparte.core.audio.AudioSource
import com.dralevo.aparte.core.audio.EchoProcessor

/** A platform's audio sources. */
interface CaptureDevices {
    /**
     * The system channel's source, built from the given config.
     */
    fun system(config: RecordingConfig): AudioSource

    /**
     * The microphone channel's source. Its echo is handled by echoProcessor where the platform has
     * one.
     */
    fun microphone(config: RecordingConfig): AudioSource

    /** The microphone's platform echo processor, or null where there is none. */
    fun echoProcessor(): EchoProcessor?

    /**
     * Held for the whole of a recording, to keep the process running where the
     * platform would otherwise end background execution. Does nothing by default.
     */
    fun beginActivity(): AutoCloseable = AutoCloseable {}

    /** Current device strain; nominal by default. */
    fun load(): DeviceLoad = DeviceLoad()

    /**
     * Audio apps that can be designated as the system source.
     * Empty by default.
     */
    fun audioApps(): List<AudioApp> = emptyList()
}
