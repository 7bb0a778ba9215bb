package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingId

/** Everything needed to start a recording. */
data class RecordingConfig(
    val language: LanguageHint = LanguageHint.AUTO,
    /** Capture system audio — default ON. */
    val captureSystem: Boolean = true,
    /**
     * Capture only THIS app's sound (e.g. a browser/Teams) instead of the whole
     * system mix. Null = whole system.
     */
    val systemAppBundle: String? = null,
    val captureMicrophone: Boolean = true,
    /** Pinned microphone device UID. */
    val microphoneId: String? = null,
    val title: String? = null,
    val context: String? = null,       // meeting context
    // The recording form's steering: the typeId keys a meeting type
    // (null = None); the group scopes steering to a group.
    val typeId: String? = null,
    val groupId: Long? = null,
    /**
     * When to detect-and-disarm recording automatically. Null = never — only
     * the manual Stop ends the session.
     */
    val autoStop: AutoStopConfig? = null,
    /** The plan chosen for this recording. */
    val plannedId: MeetingId? = null,
)
