/*
 * Holds one meeting's record: id, timing, language, lifecycle status and optional extras that
 * default to null; planned is computed from status, not stored.
 */
package com.dralevo.aparte.core.model

data class Meeting(
    val id: MeetingId,
    val title: String?,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long?,
    val durationMs: Long?,
    val language: LanguageHint,
    val status: MeetingStatus,
    val speakerCount: Int? = null,
    val context: String? = null,
    val typeId: String? = null,
    val endReason: EndReason? = null,
    val groupId: Long? = null,
    val prep: String? = null,
) {
    /**
     * True only when status is PLANNED, so copying with another status clears it too.
     */
    val planned: Boolean get() = status == MeetingStatus.PLANNED
}
