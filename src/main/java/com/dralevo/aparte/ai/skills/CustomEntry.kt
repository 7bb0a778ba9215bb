package com.dralevo.aparte.ai.skills

/**
 * A customisable skill or type as listed, with its built-in and edited state.
 */
data class CustomEntry(
    val kind: CustomKind,
    val id: String,
    val name: String,
    val description: String,
    val builtIn: Boolean,
    val edited: Boolean,
    /** A newer built-in default exists for this entry. */
    val newerDefault: Boolean = false,
    /** Problems found with this entry. */
    val problems: List<String> = emptyList(),
)
