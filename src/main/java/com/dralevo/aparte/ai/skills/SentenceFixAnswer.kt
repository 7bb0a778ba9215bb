package com.dralevo.aparte.ai.skills

/** A sentence fix's text, and whether it changed. */
data class SentenceFixAnswer(
    val text: String,
    val changed: Boolean,
)
