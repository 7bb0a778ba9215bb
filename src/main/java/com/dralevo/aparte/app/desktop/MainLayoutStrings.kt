/*
 * Holds the workspace labels as computed properties, each passing a Portuguese text and an English
 * text to localized.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.common.localized

/**
 * Labels of the desktop workspace, localized on each read.
 */
object MainLayoutStrings {
    /**
     * Nothing is cached, so a caller that keeps a returned string keeps the language in use at
     * that moment.
     */
    val RECORDING_BAR: String get() = localized("Gravação", "Recording")
    val MEETING_BAR: String get() = localized("Reunião", "Meeting")
    val CONVERSATION: String get() = localized("Conversa", "Conversation")
    val NOTE_BAR: String get() = localized("Nota", "Note")
}
