package com.dralevo.aparte.ai.skills

/** A document model: a name and a starting document. */
data class DocTemplate(
    val name: String,
    val text: String,
)
