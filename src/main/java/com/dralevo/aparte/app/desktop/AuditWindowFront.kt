package com.dralevo.aparte.app.desktop

import androidx.compose.ui.window.FrameWindowScope

/** Brings the audit log window to the front. */
internal class AuditWindowFront(private val frame: FrameWindowScope) {
    /**
     * Raises the existing audit window over other windows rather than opening a new one.
     */
    suspend fun run() {
        frame.window.toFront()
    }
}
