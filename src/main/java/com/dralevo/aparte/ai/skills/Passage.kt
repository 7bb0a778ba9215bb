package com.dralevo.aparte.ai.skills

/**
 * One region of the note a query quoted: its number, where it came from, and its text.
 */
public data class Passage(
    public val number: Int,
    public val source: String,
    public val text: String,
)
