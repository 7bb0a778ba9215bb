package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.ModelMenu
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects the model menu into the editor: stores the fallback and refreshes
 * the offered models, keeping the current selection where the menu allows.
 */
internal class AssistMenuCollector(private val e: AssistEditor) : FlowCollector<ModelMenu> {
    override suspend fun emit(value: ModelMenu) {
        // Stored first so the next open or close resets to the newest fallback.
        e.fallback = value.fallback
        // The menu decides whether the current selection survives.
        e._state.update { st -> st.copy(models = value.options, model = value.keep(st.model)) }
    }
}
