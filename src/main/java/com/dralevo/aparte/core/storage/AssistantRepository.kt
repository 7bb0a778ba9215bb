package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

import kotlinx.coroutines.flow.Flow

/**
 * Store of assistant cards: a card is started, its text updated, and then completed.
 */
interface AssistantRepository {
    /**
     * First step of a card's life; the returned card carries the id that later calls take.
     */
    suspend fun start(message: NewAssistantMessage): AssistantMessage
    /** Restarts a card with fresh model metadata. */
    suspend fun restart(
        id: Long,
        skillVersion: Int,
        connectionId: Long?,
        providerLabel: String,
        model: String,
    )
    suspend fun setText(id: Long, text: String)
    /**
     * Last step, after start and any setText calls.
     */
    suspend fun complete(id: Long, result: AssistantResult)
    /**
     * Returns null when no card has this id.
     */
    suspend fun message(id: Long): AssistantMessage?
    fun observeMessages(meetingId: MeetingId): Flow<List<AssistantMessage>>
    suspend fun delete(id: Long)

    /** Marks every still-streaming card failed with [error]; returns how many. */
    suspend fun failStreaming(error: String): Int
}
