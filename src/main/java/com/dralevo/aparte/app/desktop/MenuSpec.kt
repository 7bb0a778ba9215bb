package com.dralevo.aparte.app.desktop

/**
 * One top-level menu: its [title] and its entries, split into [sections].
 */
data class MenuSpec(
    val title: String,
    val sections: List<List<MenuEntry>>,
) {
    /**
     * Rebuilt on each read, in group order, without group boundaries.
     */
    val entries: List<MenuEntry> get() = sections.flatten()
}
