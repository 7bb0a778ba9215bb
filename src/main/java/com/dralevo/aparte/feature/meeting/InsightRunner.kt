package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.skills.BuiltInSkills
import com.dralevo.aparte.ai.skills.InsightParse
import com.dralevo.aparte.ai.skills.InsightSettings
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelSettings
import com.dralevo.aparte.ai.skills.Skill
import com.dralevo.aparte.ai.skills.SkillEngine
import com.dralevo.aparte.ai.skills.SkillSource
import com.dralevo.aparte.core.analytics.SkillTrigger
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * Trigger + book-keeping for `/insights` runs. Runs are either automatic or manual (`/insights`).
 *
 * One run per message: while a run for a message is still active, [regenerate] for that message
 * is ignored.
 */
class InsightRunner(
    private val engine: SkillEngine,
    private val assistant: AssistantRepository,
    connections: ConnectionRepository,
    settings: SettingsStore,
    private val scope: CoroutineScope,
    private val skills: SkillSource = BuiltInSkills.source,
) {
    private val _state = MutableStateFlow(InsightAvailability())
    val state: StateFlow<InsightAvailability> = _state.asStateFlow()

    private val jobs = mutableMapOf<Long, Job>()

    init {
        // combine emits only after all four sources have emitted once; until then state holds the
        // default InsightAvailability().
        scope.launch {
            combine(
                connections.observeConnections(),
                settings.observe("insights.mode"),
                settings.observe(InsightSettings.MODEL),
                settings.observe("model.default"),
            ) { conns, modeKey, model, defaultModel ->
                InsightAvailability(
                    mode = InsightSettings.mode(modeKey),
                    // The insights model choice first, then the global default.
                    target = ModelSettings.resolve(
                        connections = conns,
                        options = ModelSettings.options(conns),
                        preferred = *arrayOf(ModelChoice.parse(model), ModelChoice.parse(defaultModel)),
                    )?.target,
                )
            }.collect { _state.value = it }
        }
    }

    /**
     * Starts a fresh `/insights` run for [meetingId], with the optional user [request] and the
     * transcript cut [anchorMs]. Returns null when not launchable (skill missing, or no model
     * target).
     */
    fun start(meetingId: MeetingId, request: String?, anchorMs: Long, automatic: Boolean): Job? {
        val skill = skills.skill("insights") ?: return null
        val target = _state.value.target ?: return null
        // Captured at call time, before the coroutine is launched, so the baseline predates
        // anything the launched run does.
        val baseline = engine.mark()

        return scope.launch {
            val messageId = engine.start(
                skill, meetingId, target, anchorMs, request,
                trigger = if (automatic) SkillTrigger.AUTOMATIC else SkillTrigger.MANUAL,
            )
            // The job becomes visible to regenerate and cancel only once engine.start has returned
            // the message id.
            jobs[messageId] = coroutineContext[Job]!!
            // Stays false if engine.run throws or is cancelled, so the finally block deletes the
            // message.
            var keep = false
            try {
                engine.run(messageId, skill, target, baseline)
                // Automatic runs with an empty or unparseable result are discarded; manual runs
                // are always kept.
                keep = !automatic || worthShowing(messageId)
            } finally {
                if (jobs[messageId] === coroutineContext[Job]) jobs.remove(messageId)
                if (!keep && messageId !in jobs) {
                    // Delete even when the run was cancelled.
                    withContext(NonCancellable) { assistant.delete(messageId) }
                }
            }
        }
    }

    /** Regenerates an existing insights message's content in place. Returns false when not
     *  launchable or when a run for [messageId] is still active. */
    fun regenerate(messageId: Long): Boolean {
        val skill = skills.skill("insights") ?: return false
        val target = _state.value.target ?: return false
        // One run per message: the check and the launch below happen in the same call, before the
        // new job is stored.
        if (jobs[messageId]?.isActive == true) return false
        val baseline = engine.mark()
        jobs[messageId] = scope.launch {
            try {
                engine.regenerate(messageId, skill, target, baseline)
            } finally {
                if (jobs[messageId] === coroutineContext[Job]) jobs.remove(messageId)
            }
        }
        return true
    }

    fun cancel(messageId: Long) {
        // Removing the entry first means a later regenerate for this id is not refused while the
        // cancelled job winds down.
        jobs.remove(messageId)?.cancel()
    }

    private suspend fun worthShowing(messageId: Long): Boolean {
        val message = assistant.message(messageId) ?: return false
        // Only a DONE message can be judged by its content; any other status is kept. A missing
        // message returns false, so the delete is still attempted.
        if (message.status != AssistantStatus.DONE) return true
        return !InsightParse.parse(message.json).isNullOrEmpty()
    }
}
