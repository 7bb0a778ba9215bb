package com.dralevo.aparte.ai.skills

/**
 * Model choice for the sentence-fix skill.
 */
object SentenceFixSettings {
    /**
     * Read once, on first use of this object.
     */
    val MODEL = ModelSettings.skill(SentenceFixPrompt.ID)
}
