package com.dralevo.aparte.ui.designsystem

/** Semantic tokens for the toolbar's heading text. */
object ToolbarHeadings {

    /** Tag for the toolbar heading's subtitle. */
    const val SUBTITLE = "toolbar-heading-subtitle"
}
