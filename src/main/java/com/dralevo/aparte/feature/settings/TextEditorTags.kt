package com.dralevo.aparte.feature.settings

/** Stable test tag for the "open in a text editor" control. */
object TextEditorTags {
    /**
     * Tests find the control by this value, so changing it breaks them.
     */
    const val OPEN = "settings-open-in-text-editor"
}
