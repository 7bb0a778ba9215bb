package com.dralevo.aparte.app.desktop

/**
 * One item in a menu: the [command] it invokes, its [title], an optional [shortcut], and whether
 * it is [enabled].
 */
data class MenuEntry(
    val command: MenuCommand,
    val title: String,
    val shortcut: MenuShortcut? = null,
    val enabled: Boolean = true,
)
