package com.dralevo.aparte.ui.permissions

/**
 * What to say next to a permission that isn't simply working. [PermissionsStrings.note]
 * turns this into text in the active language.
 */
enum class PermissionNote {
    /** The user switched the permission off and macOS will not let the app undo that. */
    BLOCKED,

    /** A test ran, started capturing, and heard nothing. */
    SILENT,

    /** A test found the capture path broken. */
    CHECK_FAILED,
}
