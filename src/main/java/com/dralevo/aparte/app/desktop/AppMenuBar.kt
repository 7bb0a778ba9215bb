package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar

/**
 * The native top menu bar. Renders the [MenuSpec] list, wiring each shortcut to Compose's window
 * [KeyShortcut] and dispatching chosen commands. Must be called from a [FrameWindowScope].
 */
@Composable
fun FrameWindowScope.AppMenuBar(
    menus: List<MenuSpec>,
    onCommand: (MenuCommand) -> Unit,
) {
    MenuBar {
        for (spec in menus) {
            Menu(spec.title) {
                // A separator goes only between consecutive groups, never before the first or
                // after the last.
                spec.sections.forEachIndexed { index, group ->
                    if (index > 0) Separator()
                    for (entry in group) {
                        // An entry without a shortcut passes null, so its item gets no key
                        // binding.
                        val shortcut = entry.shortcut?.let {
                            // Every shortcut carries the meta (Command) modifier.
                            KeyShortcut(it.key, ctrl = it.ctrl, meta = true, alt = it.alt, shift = it.shift)
                        }
                        // The click lambda is remembered per onCommand and entry, so recomposition
                        // reuses it until either changes.
                        Item(
                            text = entry.title,
                            enabled = entry.enabled,
                            shortcut = shortcut,
                            onClick = remember(onCommand, entry) { { onCommand(entry.command) } },
                        )
                    }
                }
            }
        }
    }
}
