package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.InputDevice
import com.dralevo.aparte.core.model.LanguageHint

/**
 * The recording form's defaults. Title, context, what to capture and which
 * group are per-meeting and never saved.
 */
data class RecordingPreferences(
    val language: LanguageHint = LanguageHint.AUTO,
    /** The microphone last explicitly picked — null = none saved. */
    val microphone: SavedMicrophone? = null,
    /** Live captions during capture, remembered. */
    val captions: Boolean = true,
    /** The meeting type last chosen, as its [com.dralevo.aparte.core.model.MeetingType] id. */
    val typeId: String? = null,
    /** Auto-stop detection. */
    val autoStop: AutoStopPreferences = AutoStopPreferences(),
) {
    /**
     * The config a recording starts with. A saved microphone that is not among
     * [available] is dropped; the group is not part of it.
     */
    fun config(available: List<InputDevice>, meetingApps: List<String> = emptyList()) = RecordingConfig(
        language = language,
        microphoneId = microphone?.uid?.takeIf { saved -> available.any { it.uid == saved } },
        typeId = typeId,
        autoStop = autoStop.config(meetingApps),
    )
}
