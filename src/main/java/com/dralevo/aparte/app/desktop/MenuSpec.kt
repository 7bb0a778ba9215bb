package com.dralevo.aparte.app.desktop

/**
 * One top-level menu: its [title] and its entries, split into [groups].
 */
data class MenuSpec(
    val title: String,
    val groups: List<List<MenuEntry>>,
) {
    /**
     * Rebuilt on each read, in group order, without group boundaries.
     */
    val entries: List<MenuEntry> get() = groups.flatten()
}
