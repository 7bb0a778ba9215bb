package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.audio.InputDevice
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.session.AutoStopPreferences
import com.dralevo.aparte.core.session.BarPreferences
import com.dralevo.aparte.core.session.SavedMicrophone

/** The Recording tab's settings, handed in as a single value. */
data class RecordingSettingsState(
    val language: LanguageHint = LanguageHint.AUTO,
    /** Null is the system's default input; a uid whose device is gone stays selected
     *  and listed rather than silently sliding onto a different microphone. */
    val microphone: SavedMicrophone? = null,
    val devices: List<InputDevice> = emptyList(),
    val captions: Boolean = true,
    val bar: BarPreferences = BarPreferences(),
    val autoStop: AutoStopPreferences = AutoStopPreferences(),
) {
    /** One System default entry, every attached input and a disconnected selection, in that order. */
    val options: List<MicrophoneOption>
        get() {
            val saved = microphone
            // Only a saved uid absent from devices becomes the extra disconnected entry.
            val missing = saved?.takeIf { saved -> devices.none { it.uid == saved.uid } }
            return buildList {
                add(MicrophoneOption(uid = null, label = SettingsStrings.SYSTEM_MICROPHONE))
                devices.forEach { add(MicrophoneOption(it.uid, it.name)) }
                missing?.let { add(MicrophoneOption(it.uid, SettingsStrings.disconnected(it.name))) }
            }
        }

    /**
     * A null microphone matches the System default at index 0; a not-found result of -1 is clamped
     * to that entry too.
     */
    val selected: Int get() = options.indexOfFirst { it.uid == microphone?.uid }.coerceAtLeast(0)
}
