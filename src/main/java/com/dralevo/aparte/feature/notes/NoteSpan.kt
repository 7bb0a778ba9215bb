package com.dralevo.aparte.feature.notes

/** Um fragmento de texto com a sua formatação e ligação opcional. */
data class NoteSpan(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val link: String? = null,
)
