package com.dralevo.aparte.feature.meeting

/** Test tags for the preparation UI of the meeting screen. */
object PrepTags {
    /**
     * reply() yields prep-reply-save_context for SAVE_CONTEXT, and the underscore stays.
     */
    const val CHAT = "prep-chat"
    const val REPLIES = "prep-replies"

    /**
     * These two use the notes- prefix, unlike the other tags here.
     */
    const val PREP = "notes-prep"
    const val PREP_EDITOR = "notes-prep-editor"

    const val SAVED = "prep-saved"

    const val BANNER = "prep-banner"

    const val START = "prep-start"
    const val CANCEL = "prep-cancel"

    // One stable tag per reply.
    fun reply(reply: PrepReply): String = "prep-reply-${reply.name.lowercase()}"
}
