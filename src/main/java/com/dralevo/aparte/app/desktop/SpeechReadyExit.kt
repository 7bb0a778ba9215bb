package com.dralevo.aparte.app.desktop

import androidx.compose.ui.window.ApplicationScope
import com.dralevo.aparte.core.session.SpeechRuntime
import com.dralevo.aparte.core.session.SpeechRuntimeState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Exits the application once the speech runtime has left [SpeechRuntimeState.Loading]. The wait is bounded
 * by a timeout so a stuck runtime can never keep the app open.
 */
internal suspend fun exitWhenSpeechReady(application: ApplicationScope, runtime: SpeechRuntime) {
    // A timeout yields null, which is ignored, so twenty seconds at most.
    withTimeoutOrNull(SPEECH_WARM_TIMEOUT_MS) {
        runtime.state.first { it != SpeechRuntimeState.Loading }
    }
    // Runs after any non-Loading state or the timeout alike.
    application.exitApplication()
}

// Upper bound on waiting for the speech runtime to leave Loading.
private const val SPEECH_WARM_TIMEOUT_MS = 20_000L
