package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.SpeakerNaming
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.storage.MeetingRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Decides when to run a naming pass on a landed meeting and publishes
 * the resulting suggestion set for the meeting-detail screen.
 */
class NamingWatcher(
    private val states: Flow<RecordingState>,
    private val naming: SpeakerNaming,
    private val meetings: MeetingRepository,
    private val scope: CoroutineScope,
) {
    private val _status = MutableStateFlow<Map<MeetingId, NamingStatus>>(emptyMap())
    val status: StateFlow<Map<MeetingId, NamingStatus>> = _status.asStateFlow()

    /** The naming engine's availability, starting as false. */
    val available: StateFlow<Boolean> =
        naming.observeAvailable().stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Start the auto-watch loop. The returned [Job] can be cancelled on teardown.
     */
    fun start(): Job = scope.launch {
        states
            .mapNotNull { state ->
                when (state) {
                    is RecordingState.Done -> state.meetingId
                    is RecordingState.Interrupted -> state.meetingId
                    else -> null
                }
            }
            .distinctUntilChanged()
            .collect { id ->
                scope.launch {
                    // Landed meetings are named only while auto-naming is enabled.
                    if (!naming.enabled()) return@launch
                    suggest(id)
                }
            }
    }

    /**
     * Manual run of a naming pass for [id].
     */
    fun run(id: MeetingId) {
        // A manual run skips the enabled check but still shares the Running guard.
        scope.launch { suggest(id) }
    }

    /** True while a pass for [id] is in flight. */
    fun running(id: MeetingId): Boolean = _status.value[id] == NamingStatus.Running

    /**
     * Clear the status for [id], unless a pass is still running.
     */
    fun dismiss(id: MeetingId) {
        // A Running entry is kept so running() and the guard in suggest() stay accurate.
        _status.update { current ->
            if (current[id] == NamingStatus.Running) current else current - id
        }
    }

    /**
     * Observe the live suggestion state for [id]: pending suggestions keyed by
     * speaker ordinal, together with the naming status and availability.
     */
    fun observe(id: MeetingId): Flow<NameSuggestionState> =
        combine(
            meetings.observeSpeakers(id.value),
            _status,
            available,
        ) { speakers, statuses, isAvailable ->
            val suggestions = speakers
                .mapNotNull { speaker ->
                    speaker.suggestion?.let { speaker.ordinal to it }
                }
                .toMap()
            // The status is null when no pass was recorded or it was dismissed.
            NameSuggestionState(
                byPerson = suggestions,
                status = statuses[id],
                available = isAvailable,
            )
        }

    /**
     * Reject the pending name suggestion for the speaker with ordinal [person].
     */
    fun reject(id: MeetingId, person: Int) {
        scope.launch {
            // Suggestions are keyed by ordinal, but the repository rejects by speaker id. An
            // unknown ordinal does nothing.
            val speaker = meetings.speakers(id.value).firstOrNull { it.ordinal == person }
                ?: return@launch
            meetings.rejectNameSuggestion(id.value, speaker.id)
        }
    }

    // Private ----------------------------------------------------------------

    // Marks [id] as running unless a pass already is, then records the result;
    // a cancelled pass clears the status again.
    private suspend fun suggest(id: MeetingId) {
        // Only the caller whose update installs Running goes on, so two passes for one meeting
        // never overlap.
        var started = false
        _status.update { current ->
            if (current[id] == NamingStatus.Running) {
                started = false
                current
            } else {
                started = true
                current + (id to NamingStatus.Running)
            }
        }
        if (!started) return

        try {
            val result = naming.run(id)
            _status.update { it + (id to NamingStatus.Finished(result)) }
        } catch (ce: CancellationException) {
            _status.update { it - id }
            throw ce
        }
    }
}
