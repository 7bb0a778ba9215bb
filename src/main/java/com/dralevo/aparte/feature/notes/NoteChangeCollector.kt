package com.dralevo.aparte.feature.notes

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NoteChangeCollector(private val owner: NoteAssistant) : FlowCollector<NoteUiState> {

    override suspend fun emit(s: NoteUiState) {
        val id = s.pageId
        // Compared with the assistant's own state, so the switch steps run once per change of
        // page.
        val nowId = owner._state.value.pageId
        if (id != nowId) {
            // Put the last page's conversation away before switching.
            owner.store()
            // Files are per page: new page, no files.
            owner.noteFiles?.clear()
            // Show the page we moved to, with its own thread.
            owner._state.update {
                // In NOTE scope each page has its own thread, empty if none yet; otherwise the
                // shared thread shows.
                it.copy(
                    pageId = id,
                    entries = if (it.scope == AssistScope.NOTE) id?.let { p -> owner.chats[p] }.orEmpty() else owner.shared,
                    busy = false,
                )
            }
            owner.showChips()
            // Restate the offer for this page.
            owner.showFillOffer()
            // Read the new page.
            if (id != null) owner.load(id)
        }
        if (id != null) {
            // Unlocked pages leave the sealed set only once loaded.
            if (s.locked) owner.seal(id) else if (s.loaded) owner.sealed.remove(id)
        }
        // A hidden page forgets every sealed chat.
        if (s.hidden) owner.forgetSealed()
        owner.refreshUndo(s.pageId, s.text)
        // Greet the page once it has loaded.
        if (s.loaded && id != null) owner.greet(id, s.kind, s.text)
    }
}
