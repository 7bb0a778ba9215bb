package com.dralevo.aparte.ai.skills

/**
 * A note type a skill can use. `outline` is a markdown skeleton for it.
 */
public data class NoteTemplate(
    val type: String,
    val outline: String,
)
