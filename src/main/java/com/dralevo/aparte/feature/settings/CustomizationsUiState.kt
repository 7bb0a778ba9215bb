/*
 * Immutable snapshot of the customizations screen state; by default both entry lists are empty and
 * no editor, restore or outside edit is open.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.CustomEntry

/**
 * As a data class, changes are made with copy(), which keeps every field not passed.
 */
data class CustomizationsUiState(
    val types: List<CustomEntry> = emptyList(),
    val skills: List<CustomEntry> = emptyList(),
    val editing: CustomEditor? = null,
    val restoring: CustomEntry? = null,
    val canOpenOutside: Boolean = false,
    val outside: OutsideEdit? = null,
    val discarding: Boolean = false,
    val focus: Int = 0,
)
