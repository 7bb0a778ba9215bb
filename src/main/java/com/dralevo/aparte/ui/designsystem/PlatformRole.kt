/*
 * Lists four platform roles: list, group, toolbar and transparent.
 */
package com.dralevo.aparte.ui.designsystem

enum class PlatformRole {
    LIST,

    GROUP,

    TOOLBAR,

    TRANSPARENT,
}
