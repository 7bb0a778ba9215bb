package com.dralevo.aparte.app.desktop

import androidx.compose.runtime.DisposableEffectResult

// Clears the command target on teardown (null = "panel not open").
class ChatCommandsDisposer(
    private val cmds: ChatCommands,
) : DisposableEffectResult {
    /**
     * Compose runs this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        cmds.target = null
    }
}
