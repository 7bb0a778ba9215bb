package com.dralevo.aparte.app.desktop

import androidx.compose.ui.window.ApplicationScope

import com.dralevo.aparte.core.session.RecordingSession

import kotlinx.coroutines.CoroutineScope

/**
 * Quit for real: stop() the session, then release() it, and only then call
 * `exitApplication()`.
 */
internal fun quitSession(
    session: RecordingSession,
    application: ApplicationScope,
): suspend CoroutineScope.() -> Unit = {
    session.stop()
    session.release()
    application.exitApplication()
}
