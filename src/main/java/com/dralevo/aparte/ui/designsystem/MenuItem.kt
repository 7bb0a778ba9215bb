package com.dralevo.aparte.ui.designsystem

import com.dralevo.aparte.core.analytics.ElementId

/** One context-menu row. */
data class MenuItem(
    val text: String,
    val checked: Boolean = false,
    val destructive: Boolean = false,
    val separated: Boolean = false,
    val tag: MenuTag? = null,
    val submenu: List<MenuItem> = emptyList(),
    /** Analytics element ID of this row, if any. */
    val element: ElementId? = null,
    /** Optional glyph shown on the row. */
    val glyph: Glyph? = null,
    /** Optional secondary text shown after [text]. */
    val detail: String? = null,
    /** Whether the row can be clicked. */
    val enabled: Boolean = true,
    val onClick: () -> Unit = {},
)
