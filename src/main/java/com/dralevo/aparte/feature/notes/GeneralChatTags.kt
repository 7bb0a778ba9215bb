/*
 * Fixed test tags, each starting "general-chat-", for the General Chat row, pane, intro, lists,
 * step and sent sections and action buttons; several names match their GeneralChatStrings labels.
 */
package com.dralevo.aparte.feature.notes

/** Test tags for the General Chat surfaces. */
object GeneralChatTags {
    const val ROW = "general-chat-row"
    const val PANE = "general-chat-pane"
    const val INTRO = "general-chat-intro"
    const val NEW = "general-chat-new"
    const val LIST = "general-chat-list"

    const val STEPS = "general-chat-steps"
    const val SENT = "general-chat-sent"
    const val SENT_LIST = "general-chat-sent-list"

    const val SAVE = "general-chat-save"
    const val OPEN_NOTE = "general-chat-open-note"
    const val COPY = "general-chat-copy"
    const val MEMORY = "general-chat-memory"
}
