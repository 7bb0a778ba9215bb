package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.TranscriptionEngineKind

/**
 * Reads and writes the app's settings for the model's settings tool.
 */
interface ChatSettings {
    /** The models the user has configured. */
    val models: List<ModelOption>

    /** The current default model, or null when none is set. */
    var defaultModel: ModelChoice?

    /** Whether the on-device engine is offered. */
    val appleOffered: Boolean

    /** Whether a recording is in progress. */
    val recording: Boolean

    /**
     * Unlike defaultModel, these have no null state, so each always has a current value to report.
     */
    var engine: TranscriptionEngineKind
    var language: LanguageHint
    var floatingBar: Boolean
    var wrapUp: Boolean
    var memory: Boolean
    var learning: Boolean
}
