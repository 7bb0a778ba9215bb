package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.storage.NoteChatRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal class NoteAssistantLoad(
    private val repository: NoteChatRepository,
    private val key: Long?,
    private val assistant: NoteAssistant,
) {
    suspend fun run() {
            val restored = try {
                repository.load(key).map { assistant.restore(it) }
            } catch (e: CancellationException) {
                // Rethrown so the coroutine still stops, rather than being read as a failed load.
                throw e
            } catch (e: Exception) {
                // A failed load is reported and treated as an empty log.
                assistant.asker.failed()
                emptyList()
            }
            assistant.store()
            val current = if (key == null) assistant.shared else assistant.chats[key] ?: emptyList()
            // Taken before the merge, which strips opening entries from what is on screen.
            val early = current.any { it.opening }
            if (restored.isNotEmpty()) {
                // Put the loaded log ahead of what is already there, dropping opening entries.
                val merge: (List<NoteChatEntry>) -> List<NoteChatEntry> =
                    { onScreen -> restored + onScreen.filterNot { it.opening } }
                if (key == null) assistant.shared = merge(assistant.shared)
                else assistant.chats[key] = merge(assistant.chats[key] ?: emptyList())
                // Only a visible log reaches the state: the shared one under EVERYTHING, or a
                // page's log while NOTE scope shows that page.
                assistant._state.update { st ->
                    val shown = when {
                        key == null -> st.scope == AssistScope.EVERYTHING
                        st.scope == AssistScope.NOTE -> st.pageId == key
                        else -> false
                    }
                    if (shown) {
                        st.copy(
                            entries = if (key == null) assistant.shared
                            else assistant.chats[key] ?: emptyList(),
                        )
                    } else st
                }
            }
            // Marked ready even when the load failed and nothing was restored.
            assistant.ready += key
            // Save again when an opening entry was there before the load.
            if (early) assistant.persist(key)
            // Greet the note if it is already loaded on screen.
            if (key != null) {
                val present = assistant.note.state.value
                if (present.loaded && present.pageId == key) {
                    assistant.greet(key, present.kind, present.text)
                }
            }
    }
}
