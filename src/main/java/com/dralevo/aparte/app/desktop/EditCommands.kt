package com.dralevo.aparte.app.desktop

import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

/**
 * Delivers Edit menu commands as key events, as if the user pressed the
 * matching ⌘ shortcut (⌘⇧Z for redo), aimed at a component.
 */
object EditCommands {

    private class Keystroke(val code: Int, val char: Char, val shift: Boolean = false)

    private val keys = mapOf(
        MenuCommand.UNDO to Keystroke(KeyEvent.VK_Z, 'z'),
        MenuCommand.REDO to Keystroke(KeyEvent.VK_Z, 'z', shift = true),
        MenuCommand.CUT to Keystroke(KeyEvent.VK_X, 'x'),
        MenuCommand.COPY to Keystroke(KeyEvent.VK_C, 'c'),
        MenuCommand.PASTE to Keystroke(KeyEvent.VK_V, 'v'),
        MenuCommand.SELECT_ALL to Keystroke(KeyEvent.VK_A, 'a'),
    )

    /** Whether [command] has its key events delivered here. */
    fun handles(command: MenuCommand): Boolean = command in keys

    /** The pressed/released pair for [command], targeted at [owner]; empty for any other command. */
    fun events(command: MenuCommand, owner: Component): List<KeyEvent> {
        val k = keys[command] ?: return emptyList()
        // Meta is always held; Shift is added only for REDO, giving ⌘⇧Z.
        val mods = InputEvent.META_DOWN_MASK or if (k.shift) InputEvent.SHIFT_DOWN_MASK else 0
        val now = System.currentTimeMillis()
        // Pressed comes before released, and both carry the same timestamp.
        return listOf(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED).map { id ->
            KeyEvent(owner, id, now, mods, k.code, k.char)
        }
    }

    /**
     * Deliver [command] to [target] (by default the current focus owner) via a
     * key-event pair. Returns whether anything was delivered.
     */
    fun send(command: MenuCommand, target: Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner): Boolean {
        // With no focus owner nothing is sent and the result is false.
        val owner = target ?: return false
        val pair = events(command, owner)
        pair.forEach { owner.dispatchEvent(it) }
        // An unhandled command yields no events, so this is false even when a target exists.
        return pair.isNotEmpty()
    }
}
