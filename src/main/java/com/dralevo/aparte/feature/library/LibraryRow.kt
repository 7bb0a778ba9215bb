package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus

/**
 * groupId, group and groupColor belong together: all three stay null for an ungrouped row.
 */
data class LibraryRow(
    val id: MeetingId,
    val title: String,
    val time: String,
    val duration: String?,
    val status: MeetingStatus,
    val locked: Boolean,
    val interview: Boolean = false,
    /** Folder this meeting files under, if any. */
    val groupId: Long? = null,
    /** Folder name for the row's chip (null when ungrouped). */
    val group: String? = null,
    /** Folder color (null when ungrouped). */
    val groupColor: Int? = null,
    /** Epoch ms the recording began. */
    val startedAt: Long = 0L,
)
