package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.CallBudget
import com.dralevo.aparte.ai.skills.InsightMode
import com.dralevo.aparte.ai.skills.InsightSettings
import com.dralevo.aparte.ai.skills.InsightTrigger
import com.dralevo.aparte.ai.skills.QuestionTrigger
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Automatic-mode driver: watches a meeting that's being recorded and answers
 * the most recent question a participant asked.
 *
 * Spend is bounded by a [CallBudget] built from the interval and per-meeting
 * limit settings. Both are read fresh from the settings store every time a new
 * recording begins.
 *
 * It watches from segments that already exist when recording starts, not from
 * zero.
 */
class InsightWatcher(
    private val states: Flow<RecordingState>,
    private val meetings: MeetingRepository,
    private val settings: SettingsStore,
    private val runner: InsightRunner,
    private val clock: WallClock,
    private val scope: CoroutineScope,
    private val trigger: InsightTrigger = QuestionTrigger,
) {

    private val _state = MutableStateFlow(InsightLive())
    val state: StateFlow<InsightLive> = _state.asStateFlow()

    fun start(): Job = scope.launch {
        states
            .map { (it as? RecordingState.Recording)?.meetingId ?: (it as? RecordingState.Paused)?.meetingId }
            .distinctUntilChanged()
            .collectLatest { id ->
                _state.value = InsightLive()
                // collectLatest cancels the previous watch whenever the id changes, so only one
                // meeting is watched at a time. Recording and Paused for the same meeting map to
                // the same id, so pausing the recording does not restart the watch or reset paused
                // and used.
                if (id != null) watch(id)
            }
    }

    /**
     * Stop generating for the current meeting without ending the recording.
     * The transcript keeps running; only the model calls stop.
     */
    fun pause() {
        // When no meeting is being watched, pause does nothing. Resume always clears the flag.
        _state.update { if (it.meetingId != null) it.copy(paused = true) else it }
    }

    fun resume() {
        _state.update { it.copy(paused = false) }
    }

    private suspend fun watch(id: MeetingId) {
        val interval = InsightSettings.interval(settings.get("insights.interval"))
        // For example, an interval of 30 becomes 30000 ms.
        val intervalMs = interval * 1000L
        val limit = InsightSettings.limit(settings.get("insights.limit"))
        val budget = CallBudget(intervalMs, limit, clock)
        _state.value = InsightLive(id, limit = budget.limit)

        // Only look at what arrives after we start.
        var seen = meetings.segments(id).maxOfOrNull { it.seq } ?: 0

        var inflight: Job? = null

        meetings.observeSegments(id).collect { list ->
            val fresh = list.filter { it.seq > seen }
            if (fresh.isEmpty()) return@collect
            // seen moves forward before the mode and pause checks, so segments that arrive while
            // paused or in Manual are skipped and never replayed later.
            seen = fresh.maxOf { it.seq }

            // Re-read mode at every step, so switching to Manual stops this.
            val available = runner.state.value
            if (available.mode != InsightMode.AUTOMATIC) return@collect
            if (!available.enabled) return@collect
            if (_state.value.paused) return@collect

            // Only the last triggering segment in a batch is answered. Earlier questions in the
            // same batch are dropped.
            val question = fresh.lastOrNull { trigger.fires(it) } ?: return@collect
            // The budget is checked only once a question is found, so batches without a question
            // spend nothing.
            if (!budget.tryTake()) return@collect

            // New question supersedes one still streaming.
            inflight?.cancel()
            inflight = runner.start(
                meetingId = id,
                request = transcriptThrough(id, question),
                anchorMs = question.endMs,
                automatic = true,
            )
            // used changes only after a call has actually started.
            _state.update { it.copy(used = budget.used) }
        }
    }

    /**
     * The question's text, prefixed with a label for who asked it.
     */
    private suspend fun transcriptThrough(meetingId: MeetingId, question: Segment): String {
        return buildString {
            append(
                when (question.source) {
                    // Microphone segments are labelled as the local user. Other segments use the
                    // matching speaker, or fall back to a label for the source.
                    SourceKind.MICROPHONE -> MeetingStrings.YOU
                    else -> meetings.speakers(meetingId.value)
                        .find { it.id == question.speakerId }
                        ?.let { MeetingStrings.person(it.ordinal, it.name) }
                        ?: MeetingStrings.speaker(question.source)
                },
            )
            append(": ")
            append(question.text.trim())
        }
    }
}
