package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.ai.llm.LlmAttachment
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.documents.FileKind
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.ChatFileRepository
import com.dralevo.aparte.core.storage.NewChatFile
import com.dralevo.aparte.core.storage.StoredChatFile

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Keeps the files a chat has read in the app's storage so they follow the chat;
 * with no store attached nothing is kept and nothing persists.
 */
class ChatFileKeeper(
    private val store: ChatFileRepository?,
    private val clock: WallClock,
    private val maxImages: Int = MAX_IMAGES,
) {

    /** Images of kept files by their stored id; only the most recent [maxImages] are held in memory. */
    private val images = MutableStateFlow<Map<Long, LlmAttachment>>(emptyMap())

    /** Whether files persist at all. */
    val enabled: Boolean get() = store != null

    /** Keep the files one message read, so anything said later still has them. */
    suspend fun keep(meetingId: MeetingId, messageId: Long, files: List<ChatFile>) {
        // With no store, images are not held either.
        val store = store ?: return
        files.forEach { file ->
            val id = store.add(file.toNew("meeting", meetingId, messageId))
            file.image?.let { remember(id, it) }
        }
    }

    /** The files a question draws on, chosen from this message's files and the meeting's earlier ones. */
    suspend fun forMessage(meetingId: MeetingId, messageId: Long, question: String?): List<ChatFile> {
        val store = store ?: return emptyList()
        // Reads the meeting's files once, then splits them by message id.
        val kept = store.forMeeting(meetingId).map { it.toChat() }
        return ChatFiles.chosen(
            request = question.orEmpty(),
            now = kept.filter { it.messageId == messageId },
            earlier = kept.filter { (it.messageId ?: Long.MAX_VALUE) < messageId },
        )
    }

    /** Keep the files an everything chat has read, marked [key]. */
    suspend fun keepEverything(key: String, files: List<ChatFile>) {
        val store = store ?: return
        files.forEach { file ->
            val id = store.add(file.toNew("everything", entryKey = key))
            file.image?.let { remember(id, it) }
        }
    }

    /** The files kept for the everything chat. */
    suspend fun everything(): List<ChatFile> =
        store?.forChat("everything")?.map { it.toChat() }.orEmpty()

    /** Keep only the everything chat's files that belong to [keys]. */
    suspend fun keepEverythingEntries(keys: Set<String>) {
        store?.keep("everything", keys)
    }

    /** The everything chat was cleared, so its files go with it. */
    suspend fun clearEverything() {
        store?.clear("everything")
    }

    /** Hold the image in memory, dropping the oldest ones beyond [maxImages]. */
    private fun remember(id: Long, image: LlmAttachment) {
        // update may rerun this block when writes race, so it must stay free of side effects.
        images.update { held ->
            val next = held + (id to image)
            // Drops the oldest by insertion order. With 20 allowed and 21 held, the first one
            // added goes. A re-added id keeps its old place.
            if (next.size <= maxImages) next
            else next.entries.drop(next.size - maxImages).associate { it.key to it.value }
        }
    }

    private fun ChatFile.toNew(chat: String, meetingId: MeetingId? = null, messageId: Long? = null, entryKey: String? = null) =
        NewChatFile(
            chat = chat,
            meetingId = meetingId,
            messageId = messageId,
            entryKey = entryKey,
            name = name,
            kind = kind.name,
            text = text,
            size = size,
            pages = pages,
            readPages = readPages,
            ocrPages = ocrPages,
            hidden = hidden,
            cut = cut,
            sendImage = sendImage,
            createdAtEpochMs = clock.epochMillis(),
        )

    private fun StoredChatFile.toChat() = ChatFile(
        id = id,
        name = name,
        kind = FileKind.entries.find { it.name == kind } ?: FileKind.TEXT,
        text = text,
        size = size,
        pages = pages,
        readPages = readPages,
        ocrPages = ocrPages,
        hidden = hidden,
        cut = cut,
        image = if (sendImage) images.value[id] else null,
        sendImage = sendImage,
        messageId = messageId,
    )

    companion object {
        /** How many images are held in memory by default. */
        const val MAX_IMAGES = 20
    }
}
