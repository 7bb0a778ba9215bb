package com.dralevo.aparte.ui.designsystem

import com.dralevo.aparte.core.common.localized

/** Toolbar-owned copy that needs localized values but not a cross-screen key. */
object ToolbarStrings {
    /**
     * A getter, not a stored value, so localized runs on every read.
     */
    val OPEN: String
        get() = localized("aberto", "open")
    val CLOSED: String
        get() = localized("fechado", "closed")
}
