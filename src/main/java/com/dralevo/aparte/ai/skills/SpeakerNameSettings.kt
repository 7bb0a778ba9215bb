package com.dralevo.aparte.ai.skills

/**
 * Settings for the speaker-naming skill.
 */
object SpeakerNameSettings {
    /** Opt-in switch key. */
    const val ENABLED = "names.ai"

    /** Model setting for this skill. */
    val MODEL = ModelSettings.skill("speaker-names")

    /**
     * Only the exact string "true" enables it. Null, "True" and "1" leave it off.
     */
    fun enabled(value: String?): Boolean = value == "true"
}
