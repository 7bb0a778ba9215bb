package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.audio.InputDevice
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingTypeOption
import com.dralevo.aparte.core.session.AutoStopNotice
import com.dralevo.aparte.core.session.RecordingConfig
import com.dralevo.aparte.core.storage.MeetingGroup

/** What [RecorderPresenter] shows: the session's phase and levels, the setup form and its sheets. */
data class RecorderUiState(
    val phase: RecorderPhase = RecorderPhase.IDLE,
    val elapsedMs: Long = 0,
    val micLevel: Float = 0f,
    val systemLevel: Float = 0f,
    val delayed: Boolean = false,
    val problem: RecorderProblem? = null,
    val autoStop: AutoStopNotice? = null,
    val inSetup: Boolean = false,
    val config: RecordingConfig = RecordingConfig(),
    val name: String = "",
    /** The default date-and-time title, used when [name] stays blank. */
    val title: String = "",
    val context: String = "",
    val plannedId: MeetingId? = null,
    val microphones: List<InputDevice> = emptyList(),
    val types: List<MeetingTypeOption> = emptyList(),
    val groups: List<MeetingGroup> = emptyList(),
    val appOptions: List<SystemAudioOption> = emptyList(),
    val providerReady: Boolean = false,
    val asking: Boolean = false,
    val askGroup: Long? = null,
    val busy: Boolean = false,
    val starting: Boolean = false,
    val inNote: Boolean = false,
) {
    /** A session exists or a start is pending. */
    val running: Boolean get() = starting || phase != RecorderPhase.IDLE

    /** The new-recording steps (the ask, then the setup) are on screen. */
    val preparing: Boolean get() = asking || inSetup
}
