package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId
import kotlinx.coroutines.flow.Flow

/**
 * Stores chat files, naming each conversation by a string such as ChatFileChats.MEETING.
 */
interface ChatFileRepository {
    suspend fun add(file: NewChatFile): Long

    // The stored files for a meeting.
    suspend fun forMeeting(meetingId: MeetingId): List<StoredChatFile>

    // The attachment label for each file of a meeting.
    fun observeMeeting(meetingId: MeetingId): Flow<List<ChatFileLabel>>

    suspend fun forChat(chat: String): List<StoredChatFile>

    suspend fun keep(chat: String, keys: Set<String>)

    suspend fun clear(chat: String)
}
