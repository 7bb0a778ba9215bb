/*
 * Implements CaptureDevices for macOS by passing recording settings to the Mac audio sources and
 * reading device state through MacAudioNative. Native calls are wrapped in runCatching, so a
 * failure comes back as a neutral value: no echo processor, an empty app list, a default
 * DeviceLoad, or an activity whose close does nothing. The same catalog instance serves every
 * audioApps call.
 */
package com.dralevo.aparte.core.session.mac

import com.dralevo.aparte.core.audio.AudioApp
import com.dralevo.aparte.core.audio.AudioSource
import com.dralevo.aparte.core.audio.EchoProcessor
import com.dralevo.aparte.core.audio.mac.MacAudioCatalog
import com.dralevo.aparte.core.audio.mac.MacAudioNative
import com.dralevo.aparte.core.audio.mac.MacEchoProcessor
import com.dralevo.aparte.core.audio.mac.MacMicrophoneSource
import com.dralevo.aparte.core.audio.mac.MacSystemAudioSource
import com.dralevo.aparte.core.common.localized
import com.dralevo.aparte.core.session.CaptureDevices
import com.dralevo.aparte.core.session.DeviceLoad
import com.dralevo.aparte.core.session.RecordingConfig
import com.dralevo.aparte.core.session.ThermalState

/**
 * What the session can reach out to touch, on a Mac.
 *
 * The app catalog is held on the instance and reused between asks.
 */
class MacCaptureDevices(private val catalog: MacAudioCatalog = MacAudioCatalog()) :
    CaptureDevices {

    override fun system(config: RecordingConfig): AudioSource =
        MacSystemAudioSource(config.systemAppBundle)

    override fun microphone(config: RecordingConfig): AudioSource =
        MacMicrophoneSource(config.microphoneId)

    override fun echoProcessor(): EchoProcessor? = runCatching { MacEchoProcessor() }.getOrNull()

    override fun audioApps(): List<AudioApp> = runCatching { catalog.audioApps() }.getOrDefault(emptyList())

    /**
     * A failed begin leaves the token at 0, and only a positive token is ended on close, so
     * closing after a failed begin never calls activityEnd.
     */
    override fun beginActivity(): AutoCloseable {
        val token = runCatching {
            MacAudioNative.activityBegin(localized("Gravando uma reunião", "Recording a meeting"))
        }.getOrDefault(0)
        return AutoCloseable {
            if (token > 0) MacAudioNative.activityEnd(token)
        }
    }

    /**
     * Loads the native library before reading thermal state and low power mode; any throw yields
     * DeviceLoad().
     */
    override fun load(): DeviceLoad = runCatching {
        MacAudioNative.load()
        DeviceLoad(thermal(MacAudioNative.thermalState()), MacAudioNative.lowPower() == 1)
    }.getOrElse { DeviceLoad() }

    /**
     * getOrElse also covers negative values, so -1 and any index past the last entry both give
     * CRITICAL.
     */
    companion object {
        /** An index outside the known states maps to the worst one. */
        fun thermal(state: Int): ThermalState =
            ThermalState.entries.getOrElse(state) { ThermalState.CRITICAL }
    }
}
