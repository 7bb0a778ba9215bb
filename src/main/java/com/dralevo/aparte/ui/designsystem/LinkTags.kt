package com.dralevo.aparte.ui.designsystem

/** Test tags for link rendering. */
object LinkTags {
    /** The link tooltip. */
    const val TOOLTIP = "link-tooltip"
}
