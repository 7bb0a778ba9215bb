/*
 * Holds the values that describe one new file in a chat, optionally linked to a meeting or
 * message.
 */
package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/**
 * Only chat, name, kind, size, text and createdAtEpochMs are required; links and page counts
 * default to null, ocrPages and hidden to zero, flags to false.
 */
data class NewChatFile(
    val chat: String,
    val name: String,
    val kind: String,
    val size: Long,
    val text: String,
    val createdAtEpochMs: Long,
    val meetingId: MeetingId? = null,
    val messageId: Long? = null,
    val entryKey: String? = null,
    val pages: Int? = null,
    val readPages: Int? = null,
    val ocrPages: Int = 0,
    val hidden: Int = 0,
    val cut: Boolean = false,
    val sendImage: Boolean = false,
)
