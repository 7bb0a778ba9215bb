package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.storage.NoteChatRepository

import java.util.concurrent.CancellationException

/** Saves an empty log for the page; a failed save is reported, not thrown. */
internal class NoteAssistantSeal(
    private val repository: NoteChatRepository,
    private val pageId: Long,
    private val assistant: NoteAssistant,
) {
    suspend fun run() {
        try {
            repository.save(pageId, emptyList(), assistant.wallClock.epochMillis())
        } catch (e: CancellationException) {
            // Cancellation must propagate, or the coroutine would keep running as though the save
            // had only failed.
            throw e
        } catch (e: Exception) {
            assistant.asker.failed()
        }
    }
}
