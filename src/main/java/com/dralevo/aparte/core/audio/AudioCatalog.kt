package com.dralevo.aparte.core.audio

/**
 * Surface for enumerating audio hardware: input devices and audio-producing apps.
 */
interface AudioCatalog {
    fun inputDevices(): List<InputDevice>
    /**
     * Each entry carries playing and usingInput flags, so callers can filter without further
     * queries.
     */
    fun audioApps(): List<AudioApp>
}
