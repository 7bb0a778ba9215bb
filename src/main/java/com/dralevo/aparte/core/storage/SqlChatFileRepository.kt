/*
 * Stores chat file records in a SQLDelight database and reads them back as domain objects. Each
 * suspending call runs its query on the injected dispatcher, while observeMeeting returns a Flow
 * that re-runs its query whenever the table changes and maps the rows on that dispatcher. Flags
 * are written as 1 or 0 longs and counts as longs, and the two mappers turn them back into
 * Booleans and Ints.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.Chat_file
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * SQLDelight-backed [ChatFileRepository].
 *
 * Files are stored per chat: [keep] drops entries of a chat by key, and
 * [clear] removes every file of a chat.
 */
class SqlChatFileRepository(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher
) : ChatFileRepository {

    private val db = AparteDatabase(driver)
    /**
     * A getter, so each use reads chatFileQueries from the one database built above.
     */
    private val queries get() = db.chatFileQueries

    override suspend fun add(file: NewChatFile): Long = withContext(dispatcher) {
        // The insert and the id lookup share one transaction, so the id returned belongs to this
        // insert.
        db.transactionWithResult {
            queries.insert(
                meeting_id = file.meetingId?.value,
                message_id = file.messageId,
                chat = file.chat,
                entry_key = file.entryKey,
                name = file.name,
                kind = file.kind,
                size = file.size,
                pages = file.pages?.toLong(),
                read_pages = file.readPages?.toLong(),
                ocr_pages = file.ocrPages.toLong(),
                hidden = file.hidden.toLong(),
                cut = if (file.cut) 1L else 0L,
                send_image = if (file.sendImage) 1L else 0L,
                text = file.text,
                created_at = file.createdAtEpochMs,
            )
            // Read right after the insert, still inside the transaction, so a later insert cannot
            // change the returned id.
            queries.lastId().executeAsOne()
        }
    }

    /**
     * Returns an empty list when the meeting has no files.
     */
    override suspend fun forMeeting(meetingId: MeetingId): List<StoredChatFile> =
        withContext(dispatcher) {
            queries.forMeeting(meetingId.value).executeAsList().map { it.toStored() }
        }

    override fun observeMeeting(meetingId: MeetingId): Flow<List<ChatFileLabel>> =
        queries.labelsForMeeting(meetingId.value) {
                // The lambda parameters follow the column order of labelsForMeeting. A stored cut
                // of 1 gives true, and any nonzero value reads as true.
                id, messageId, name, kind, pages, ocrPages, hidden, cut, sendImage ->
            ChatFileLabel(
                id = id,
                messageId = messageId,
                name = name,
                kind = kind,
                pages = pages?.toInt(),
                ocrPages = ocrPages.toInt(),
                hidden = hidden.toInt(),
                cut = cut != 0L,
                sendImage = sendImage != 0L,
            )
        }.asFlow().mapToList(dispatcher)

    override suspend fun forChat(chat: String): List<StoredChatFile> = withContext(dispatcher) {
        queries.forChat(chat).executeAsList().map { it.toStored() }
    }

    /**
     * A non-empty set is handed whole to dropEntries for this chat.
     */
    override suspend fun keep(chat: String, keys: Set<String>) {
        withContext(dispatcher) {
            // An empty key set keeps nothing of the chat.
            if (keys.isEmpty()) queries.clearChat(chat) else queries.dropEntries(chat, keys)
        }
    }

    /**
     * Does the same as keep with an empty key set.
     */
    override suspend fun clear(chat: String) {
        withContext(dispatcher) { queries.clearChat(chat) }
    }

    /**
     * A null meeting_id stays null instead of becoming a MeetingId, and a null pages or read_pages
     * stays null too.
     */
    private fun Chat_file.toStored() = StoredChatFile(
        id = id,
        chat = chat,
        name = name,
        kind = kind,
        size = size,
        text = text,
        createdAtEpochMs = created_at,
        meetingId = meeting_id?.let(::MeetingId),
        messageId = message_id,
        entryKey = entry_key,
        pages = pages?.toInt(),
        readPages = read_pages?.toInt(),
        ocrPages = ocr_pages.toInt(),
        hidden = hidden.toInt(),
        cut = cut != 0L,
        sendImage = send_image != 0L,
    )
}
