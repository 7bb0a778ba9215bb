package com.dralevo.aparte.ai.skills

/**
 * A note attached to a document answer.
 */
data class DocNote(val title: String, val text: String)
