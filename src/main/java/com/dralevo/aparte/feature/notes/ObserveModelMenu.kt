package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.ModelMenu
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.flow.update

/** Keep the model menu in step with the connections and settings. */
internal suspend fun NoteAssistant.observeModelMenu(
    connections: ConnectionRepository,
    settings: SettingsStore,
) = ModelMenu.observe(connections, settings).collect { menu ->
    fallback = menu.fallback
    // Options and model change in one update, so the chosen model is never checked against a stale
    // menu.
    _state.update { s ->
        s.copy(models = menu.options, model = menu.keep(s.model))
    }
    // Greet the loaded page again now that there is a menu to check against.
    val page = note.state.value
    // An unloaded page is skipped here; it is greeted when it finishes loading.
    if (page.loaded) page.pageId?.let { greet(it, page.kind, page.text) }
}
