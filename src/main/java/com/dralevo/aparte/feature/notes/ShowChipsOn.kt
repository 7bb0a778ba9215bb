package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ui.assistant.ChatAttachments

/** Re-show the chips whenever the pending files change. */
internal suspend fun NoteAssistant.showChipsOn(chat: ChatAttachments): Nothing = chat.state.collect { showChips() }
