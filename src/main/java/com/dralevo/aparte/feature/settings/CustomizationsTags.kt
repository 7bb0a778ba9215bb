package com.dralevo.aparte.feature.settings

/**
 * Testtags de Ajustes para a seção "Types & Skills".
 */
object CustomizationsTags {
    /**
     * Each value must stay distinct, or two tagged nodes can't be told apart.
     */
    const val SECTION = "settings-customizations"
    const val TYPE_ROW = "settings-type-row"
    const val SKILL_ROW = "settings-skill-row"
    const val EDITOR = "settings-custom-editor"
    const val EDITOR_FIELD = "settings-custom-editor-field"
    const val RESTORE = "settings-custom-restore"
}
