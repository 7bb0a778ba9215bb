package com.dralevo.aparte.core.audio.mac

import com.dralevo.aparte.core.audio.AudioApp
import com.dralevo.aparte.core.audio.AudioCatalog
import com.dralevo.aparte.core.audio.InputDevice

/** Loads the native library on each listing call rather than at construction. */
class MacAudioCatalog : AudioCatalog {

    override fun inputDevices(): List<InputDevice> {
        // Loading here rather than in the constructor means building a catalog never touches the
        // native library.
        MacAudioNative.load()
        return Listings.inputDevices(MacAudioNative.inputDevices())
    }

    override fun audioApps(): List<AudioApp> {
        MacAudioNative.load()
        return Listings.audioApps(MacAudioNative.audioProcesses())
    }
}
