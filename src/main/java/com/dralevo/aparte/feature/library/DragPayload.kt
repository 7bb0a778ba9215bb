package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.MeetingId

/** What an active drag carries, with a label for display. */
sealed interface DragPayload {
    val label: String
    data class Meetings(val ids: List<MeetingId>, override val label: String) : DragPayload
    data class Group(val id: Long, override val label: String) : DragPayload
    data class Page(val id: Long, override val label: String) : DragPayload
    /**
     * Holds no ids, unlike the other payloads, so only its label describes what is being dragged.
     */
    data class Files(override val label: String) : DragPayload
}
