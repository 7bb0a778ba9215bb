package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.core.analytics.AiProvider
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.DownloadOutcome
import com.dralevo.aparte.core.analytics.DurationBucket
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.RecordingFailure
import com.dralevo.aparte.core.analytics.RecordingOutcome
import com.dralevo.aparte.core.assets.InstallState
import com.dralevo.aparte.core.audio.AudioFailure
import com.dralevo.aparte.core.common.MonotonicClock
import com.dralevo.aparte.core.session.FailureReason
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.storage.StoredConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * Reports the **desktop** host's app events, mapping its own domain flows into [AnalyticsEvent]s:
 *
 *  - It watches the recorder's `RecordingState` and reports the session's start and how it ended
 *    (`RecordingStarted` / `RecordingStopped`, or a start failure), tracking the start instant here so
 *    the stop can be bucketed by length. Failed events carry only their typed enum. A `Paused` state is
 *    *not* an end (no event); a `Done`, `Interrupted` or `Failed` is. For an `Interrupted` state the typed
 *    [AudioFailure] is also reported as a matching `AppError(.RECORDING, ErrorKind)`, except for
 *    [AudioFailure.APP_QUIT], which reports nothing.
 *  - It watches the saved provider connections and fires `AiProviderConnected` for any that *appear*
 *    later (Apple Intelligence excluded), classifying by the stored `kind`/`baseUrl`; the first list
 *    doesn't count.
 *  - It listens to the local-AI install flow and reports a download's end as installed / failed, only
 *    after a download was seen.
 *  - It forwards the transcript-sync `ErrorKind` flow as `AppError(.SYNC, kind)`.
 *
 * Call [start] once to begin; the collectors run in the given scope.
 */
class DomainAnalytics(
    private val recording: Flow<RecordingState>,
    private val installs: Flow<InstallState>,
    private val analytics: Analytics,
    private val clock: MonotonicClock,
    private val scope: CoroutineScope,
    private val connections: Flow<List<StoredConnection>> = emptyFlow(),
    private val syncProblems: Flow<ErrorKind?> = emptyFlow(),
) {

    /**
     * Each call launches four more collectors, so calling this twice would track every event
     * twice.
     */
    fun start() {
        scope.launch {
            // Forward transcript-sync errors as AppError(.SYNC, kind). distinctUntilChanged so a repeated
            // kind doesn't re-fire.
            syncProblems.distinctUntilChanged().collect { kind -> if (kind != null) analytics.track(AnalyticsEvent.AppError(ErrorArea.SYNC, kind)) }
        }
        scope.launch {
            // Report only connections that APPEAR after the first list.
            var known: Set<Long>? = null
            connections.collect { list ->
                val before = known
                // Replaced by the current list each time, so an id that was removed and later
                // comes back counts as newly connected.
                known = list.map { it.id }.toSet()
                // The first list only seeds the known ids. With the default empty flow, nothing is
                // ever reported.
                if (before == null) return@collect // the first list: don't count existing connections
                // Matches the stored kind string exactly; any other spelling is not excluded here.
                list.filter { it.id !in before && it.kind != "APPLE_INTELLIGENCE" }
                    .forEach { analytics.track(AnalyticsEvent.AiProviderConnected(provider(it))) }
            }
        }
        scope.launch {
            var startedAtNs: Long? = null
            recording.collect { state ->
                when (state) {
                    is RecordingState.Recording -> if (startedAtNs == null) {
                        startedAtNs = clock.nanos()
                        analytics.track(AnalyticsEvent.RecordingStarted)
                    }

                    is RecordingState.Done, is RecordingState.Interrupted, is RecordingState.Failed -> {
                        val began = startedAtNs
                        // Cleared before tracking, so a second end state after this one finds no
                        // start and cannot report another stop.
                        startedAtNs = null
                        if (began != null) {
                            // Nanoseconds to whole milliseconds, truncating: 90_000_000_000 ns
                            // gives 90_000 ms.
                            val durationMs = (clock.nanos() - began) / 1_000_000
                            analytics.track(AnalyticsEvent.RecordingStopped(outcome(state), DurationBucket.of(durationMs)))
                        } else if (state is RecordingState.Failed) {
                            // Nothing was recording — a start failure (no capture to bucket). Report the
                            // typed cause.
                            analytics.track(AnalyticsEvent.RecordingStartFailed(failure(state.reason)))
                        }
                        // Reported whether or not a start was seen, so an Interrupted with no
                        // start still yields its AppError.
                        if (state is RecordingState.Interrupted) interruption(state.failure)
                            ?.let { analytics.track(AnalyticsEvent.AppError(ErrorArea.RECORDING, it)) } // the cause behind the interruption
                    }

                    RecordingState.Idle,
                    RecordingState.Preparing,
                    is RecordingState.Paused,
                    is RecordingState.Finalizing,
                    -> Unit // not a session end
                }
            }
        }
        scope.launch {
            var downloading = false
            installs.collect { state ->
                when (state) {
                    is InstallState.Downloading -> downloading = true
                    is InstallState.Installed, is InstallState.Failed -> {
                        // An Installed or Failed with no Downloading seen since the last end, such
                        // as an install already present at launch, is not a download outcome.
                        if (downloading) {
                            analytics.track(AnalyticsEvent.ModelDownloadFinished(if (state is InstallState.Installed) DownloadOutcome.INSTALLED else DownloadOutcome.FAILED))
                        }
                        // Reset on every end, so each download is reported at most once.
                        downloading = false
                    }
                    is InstallState.Checking, is InstallState.NotInstalled, is InstallState.Paused -> Unit
                }
            }
        }
    }

    companion object {
        /** How a recording ended, as a typed outcome. */
        fun outcome(state: RecordingState): RecordingOutcome = when (state) {
            is RecordingState.Interrupted -> RecordingOutcome.INTERRUPTED
            is RecordingState.Failed -> RecordingOutcome.FAILED
            else -> RecordingOutcome.DONE
        }

        /**
         * The system cause behind an interrupted recording, or null when the app quit (nothing to
         * report). Only ever reported from an `Interrupted` state.
         */
        fun interruption(failure: AudioFailure?): ErrorKind? = when (failure) {
            AudioFailure.DEVICE_LOST -> ErrorKind.DEVICE_LOST
            AudioFailure.PERMISSION_DENIED -> ErrorKind.PERMISSION_DENIED
            // A vanished source is reported the same as a lost device.
            AudioFailure.SOURCE_GONE -> ErrorKind.DEVICE_LOST
            // An Interrupted with no typed failure still reports, as UNEXPECTED.
            null -> ErrorKind.UNEXPECTED
            AudioFailure.APP_QUIT -> null
            AudioFailure.START_FAILED -> ErrorKind.UNEXPECTED
        }

        /** What kind of AI provider a stored connection is — by its stored kind, and for an OpenAI-compatible
         *  one by whether its base URL is the official endpoint; an unknown kind counts as OpenAI-compatible. */
        fun provider(connection: StoredConnection): AiProvider {
            // The stored kind must equal an enum name exactly, case included; anything else falls
            // back to OpenAI-compatible.
            val kind = ProviderKind.entries.firstOrNull { it.name == connection.kind } ?: return AiProvider.OPENAI_COMPATIBLE
            return when (kind) {
                ProviderKind.ANTHROPIC -> AiProvider.ANTHROPIC
                ProviderKind.APPLE_INTELLIGENCE -> AiProvider.APPLE_INTELLIGENCE
                ProviderKind.OPENAI_COMPATIBLE ->
                    if (kind.official(connection.baseUrl)) AiProvider.OPENAI else AiProvider.OPENAI_COMPATIBLE
            }
        }

        /** Failure reason → typed analytics value (no message). */
        fun failure(reason: FailureReason): RecordingFailure = when (reason) {
            FailureReason.MICROPHONE_PERMISSION -> RecordingFailure.MICROPHONE_PERMISSION
            FailureReason.MODELS_MISSING -> RecordingFailure.MODELS_MISSING
            FailureReason.MODELS_FAILED -> RecordingFailure.MODELS_FAILED
            FailureReason.SOURCE_FAILED -> RecordingFailure.SOURCE_FAILED
        }
    }
}
