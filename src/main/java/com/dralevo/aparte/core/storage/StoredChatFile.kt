/*
 * Holds one stored file attached to a chat: its text, size and page counts, and optional links to
 * a meeting, a message and an entry key.
 */
package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

data class StoredChatFile(
    val id: Long,
    val chat: String,
    val name: String,
    val kind: String,
    val size: Long,
    val text: String,
    val createdAtEpochMs: Long,
    val meetingId: MeetingId?,
    val messageId: Long?,
    val entryKey: String?,
    val pages: Int?,
    val readPages: Int?,
    val ocrPages: Int,
    val hidden: Int,
    val cut: Boolean,
    val sendImage: Boolean,
)
