package com.dralevo.aparte.app.desktop

/**
 * Content tags for end-to-end tests, which find content by its stable [Modifier.testTag]
 * rather than by its text.
 */
object GeneralChatContentTags {
    /** The chat list shown once a turn is underway. */
    const val CONTENT = "general-chat-content"

    /** The general chat toolbar. */
    const val TOOLBAR = "general-chat-toolbar"
}
