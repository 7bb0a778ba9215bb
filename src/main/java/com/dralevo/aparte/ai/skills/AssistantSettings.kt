package com.dralevo.aparte.ai.skills

/** The assistant's own configuration keys. */
object AssistantSettings {
    /** `"true"` (default) or `"false"`: whether the wrap-up is on. */
    const val WRAP_UP = "assistant.wrap_up"

    /** `true` unless the value is exactly `"false"`. Anything else is on. */
    fun wrapUp(value: String?): Boolean = value != "false"
}
