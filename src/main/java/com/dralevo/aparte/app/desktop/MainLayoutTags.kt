package com.dralevo.aparte.app.desktop

/**
 * Stable `testTagsAsResourceId` values for the **desktop** main window (scope: interactive
 * chrome only). Tag every control a QA driver or UI test should be able to locate; do not tag
 * decorative or editor-internal elements.
 */
object MainLayoutTags {
    /**
     * Child tags are built from these roots, so renaming one renames its children too, e.g.
     * SIDEBAR_BAR becomes "sidebar-bar".
     */
    const val SIDEBAR = "sidebar"
    const val SIDEBAR_BAR = "$SIDEBAR-bar"
    const val CONTENT = "content"
    const val IMPORT_DROP = "$CONTENT-import-drop"
    const val TOOLBAR = "toolbar"
    const val START_TRANSCRIPTION = "$TOOLBAR-start-transcription"
    const val CANCEL_MEETING = "$TOOLBAR-cancel-meeting"

    // Prefix tags: callers append a stable per-item suffix.
    const val SIDEBAR_BUTTON = "$SIDEBAR-button"
    const val BAR = "floating-bar-button"
    const val NEW = "new-button"
}
