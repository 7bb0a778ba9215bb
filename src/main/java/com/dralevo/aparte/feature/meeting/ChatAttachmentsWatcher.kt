package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ui.assistant.ChatAttachments

class ChatAttachmentsWatcher(
    private val chat: ChatAttachments,
    private val presenter: AssistantPresenter,
) {
    suspend fun run() {
        // The emitted value is ignored; any attachment change republishes the presenter state.
        chat.state.collect { presenter.publish() }
    }
}
