/*
 * Maps arrow key-down events to one-step selection moves on a SettingsPresenter and returns true
 * so the caller treats the event as handled.
 */
package com.dralevo.aparte.feature.settings

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// ↑/↓ move the selection by one step; other keys are not consumed.
internal class SettingsPaneKeyHandler(private val presenter: SettingsPresenter) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown acts, so one press moves the selection once instead of twice, on both down
        // and up.
        if (event.type != KeyEventType.KeyDown) return false
        val step = when (event.key) {
            Key.DirectionDown -> 1
            Key.DirectionUp -> -1
            else -> return false
        }
        presenter.move(step)
        return true
    }
}
