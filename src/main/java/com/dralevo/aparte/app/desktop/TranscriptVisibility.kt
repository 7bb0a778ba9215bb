package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId

/** Whether the transcript window is open and whose recording it watches. Immutable. */
internal data class TranscriptVisibility(
    val open: Boolean = false,
    /** Which recording to follow, pinned while the window is open; null follows the live one. */
    val meetingId: MeetingId? = null,
    /** Bumped once per open request. */
    val requests: Int = 0,
) {
    /** The recording the window should show, only while open. */
    val shown: MeetingId? get() = if (open) meetingId else null

    /**
     * requests grows on every call, even when already open, so a repeat open still counts as a new
     * request.
     */
    fun opened(id: MeetingId?) = copy(open = true, meetingId = id, requests = requests + 1)
    /**
     * requests is left alone, so the count never goes back down.
     */
    fun closed() = copy(open = false, meetingId = null)
    /** Takes up the active recording only while open and not pinned to one. */
    fun following(active: MeetingId?) =
        if (open && meetingId == null && active != null) copy(meetingId = active) else this
}
