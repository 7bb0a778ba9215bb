package com.dralevo.aparte.core.storage

// The attachment label of a chat file.
data class ChatFileLabel(
    val id: Long,
    val messageId: Long?,
    val name: String,
    val kind: String,
    val pages: Int?,
    val ocrPages: Int,
    val hidden: Int,
    val cut: Boolean,
    val sendImage: Boolean,
)
