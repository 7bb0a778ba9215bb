/*
 * Holds one chat file as an immutable record, with equality over all fields.
 */
package com.dralevo.aparte.core.storage.db

/**
 * The flags hidden, cut and send_image are stored as Long values.
 */
data class Chat_file(
    val id: Long,
    val meeting_id: Long?, val message_id: Long?,
    val chat: String,
    val entry_key: String?,
    val name: String, val kind: String, val size: Long,
    val pages: Long?, val read_pages: Long?, val ocr_pages: Long,
    val hidden: Long, val cut: Long,
    val send_image: Long,
    val text: String,
    val created_at: Long
)
