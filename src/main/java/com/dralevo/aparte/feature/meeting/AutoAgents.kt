/*
 * Watches live session snapshots, finds final sentences not yet seen on each source channel, and,
 * when a cheap heuristic flags one, asks a router model to pick an automatic agent and then runs
 * that agent through the skill engine. Agent lists and model settings are collected in parallel
 * into volatile fields, and every change republishes one status flow. A RoutePolicy gates both
 * routing and calling and is reset on each meeting change. Token counters make sure only the
 * newest routing or call clears its busy flag. Nothing is observed until start() is launched.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.ai.llm.ModelTarget
import com.dralevo.aparte.ai.skills.AgentSkills
import com.dralevo.aparte.ai.skills.AutoRouter
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ai.skills.ModelSettings
import com.dralevo.aparte.ai.skills.RouteHeuristic
import com.dralevo.aparte.ai.skills.RouteOption
import com.dralevo.aparte.ai.skills.RoutePolicy
import com.dralevo.aparte.ai.skills.SkillEngine
import com.dralevo.aparte.core.analytics.SkillTrigger
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.RecordingState
import com.dralevo.aparte.core.session.SessionSnapshot
import com.dralevo.aparte.core.storage.AgentRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.StoredAgent
import com.dralevo.aparte.core.storage.StoredConnection
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Automatic agent calls during live meetings.
 *
 * Flow:
 * 1. New final live sentences pass a cheap [RouteHeuristic] test.
 * 2. The [AutoRouter] picks one of the automatic agents for the sentence, if any.
 * 3. The chosen agent is started and run through the [SkillEngine].
 */
class AutoAgents(
    private val snapshots: Flow<SessionSnapshot>,
    private val agents: AgentRepository,
    private val connections: ConnectionRepository,
    private val settings: SettingsStore,
    private val router: AutoRouter,
    private val engine: SkillEngine,
    private val policy: RoutePolicy,
    private val scope: CoroutineScope,
) {

    /**
     * A null value means auto mode is inactive: there is no meeting, no automatic agents, or no
     * resolvable routing model.
     */
    private val _status = MutableStateFlow<AutoStatus?>(null)
    val status: StateFlow<AutoStatus?> = _status.asStateFlow()

    /** Agents eligible for automatic calls. */
    @Volatile private var candidates: List<StoredAgent> = emptyList()

    /** Connections, their model options and the global default choice. */
    @Volatile private var models: Models = Models()

    /**
     * Bundled into one value so that routeTarget and agentTarget read connections, options and the
     * global choice from the same update.
     */
    private data class Models(
        val connections: List<StoredConnection> = emptyList(),
        val options: List<ModelOption> = emptyList(),
        val global: ModelChoice? = null,
    )

    @Volatile private var meeting: MeetingId? = null
    @Volatile private var paused = false

    /** The in-flight routing call — a new sentence for the same meeting supersedes it. */
    @Volatile private var routing: Job? = null
    /** True while the router is deciding. */
    @Volatile private var routingNow = false
    /**
     * Raised on each routing launch; a superseded job's finally block compares against it so it
     * does not clear routingNow while a newer job is still running.
     */
    @Volatile private var routeToken = 0L
    /** Name of the agent being called; shown in the CALLING state. */
    @Volatile private var answering: String? = null
    /**
     * Serves the same purpose for calls: only the newest call's finally block clears answering.
     */
    @Volatile private var answerToken = 0L

    /** Publishes once more after the policy's remaining wait. */
    private var refresh: Job? = null

    /** Per-source watermark: end time of the latest final sentence already seen. */
    private val marks = mutableMapOf<SourceKind, Long>()

    /**
     * Cancelling the returned Job stops the agent collector, the model collector and the snapshot
     * collector together.
     */
    fun start(): Job = scope.launch {
        launch { agents.observe().collect { all -> candidates = AgentSkills.automatic(all); publish() } }
        launch {
            combine(
                connections.observeConnections(),
                settings.observe("model.default"),
            ) { list, global -> Models(list, ModelSettings.options(list), ModelChoice.parse(global)) }
                .collect { models = it; publish() }
        }
        // Snapshots that differ only in other fields are skipped, so handle runs only when the
        // recording state or the sentence list changes.
        snapshots
            // Only changes of state or sentences matter.
            .distinctUntilChanged { old, new -> old.state == new.state && old.sentences == new.sentences }
            .collect { snapshot -> handle(snapshot) }
    }

    /** Pause/resume listening for this meeting. Pausing also cancels an in-flight router decision. */
    fun toggle() {
        if (meeting == null) return
        paused = !paused
        // Only routing is cancelled; a call that has already been launched is not stored here and
        // keeps running.
        if (paused) routing?.cancel()
        publish()
    }

    private fun handle(snapshot: SessionSnapshot) {
        // Both Recording and Paused carry a meeting; every other state maps to no meeting.
        val meetingId = when (val state = snapshot.state) {
            is RecordingState.Recording -> state.meetingId
            is RecordingState.Paused -> state.meetingId
            else -> null
        }
        // Also covers starting from or ending into null, which resets the policy and the
        // watermarks.
        if (meetingId != meeting) {
            routing?.cancel()
            meeting = meetingId
            paused = false
            policy.reset()
            marks.clear()
            // Final sentences already present when the meeting changes count as seen.
            snapshot.sentences.filter { it.final }.forEach(::mark)
            publish()
            return
        }
        val current = meetingId ?: return
        // Example: if the MIC watermark is 5000, final sentences ending at 4800 are skipped while
        // those ending at 5200 and 6100 are kept. Fragments sharing a channel and sentenceId are
        // grouped into one request.
        val unseen = snapshot.sentences
            .filter { it.final && it.endMs > (marks[it.channel] ?: Long.MIN_VALUE) }
            .groupBy { it.channel to it.sentenceId }
            .values
        if (unseen.isEmpty()) return
        // Watermarks advance before the state and pause checks, so sentences heard while paused
        // are never routed later.
        unseen.flatten().forEach(::mark)
        if (snapshot.state !is RecordingState.Recording) return
        if (paused) return

        val requests = unseen.map(::Request)
        // Only the last request the heuristic accepts is routed; earlier matches in the same batch
        // are dropped.
        val latest = requests.lastOrNull { RouteHeuristic.likely(it.text) } ?: return
        consider(current, latest)
    }

    private fun mark(sentence: LiveSentence) {
        marks[sentence.channel] = max(marks[sentence.channel] ?: Long.MIN_VALUE, sentence.endMs)
    }

    private fun consider(meetingId: MeetingId, request: Request) {
        val enabled = candidates
        val target = routeTarget() ?: return
        // When no routing model resolves, it returns without publishing. When agents are missing
        // or the policy refuses, the status is still refreshed.
        if (enabled.isEmpty() || !policy.canRoute()) { publish(); return }

        // A newer sentence supersedes a routing decision that is still in flight.
        routing?.cancel()
        policy.routed()
        val token = ++routeToken
        routingNow = true
        publish()
        routing = scope.launch {
            try {
                val chosen = router.route(
                    meetingId,
                    request.text,
                    enabled.map { RouteOption(it.id, it.trigger) },
                    target,
                )
                val agent = chosen?.let { id -> enabled.firstOrNull { it.id == id } }
                // Rechecked after the suspending router call, because the pause flag, the meeting
                // or the policy may have changed meanwhile.
                if (agent != null && !paused && meeting == meetingId && policy.canCall()) {
                    call(agent, meetingId, request)
                }
            } finally {
                if (routeToken == token) routingNow = false
                publish()
            }
        }
    }

    private fun call(agent: StoredAgent, meetingId: MeetingId, request: Request) {
        // When the agent has no resolvable model, it returns before policy.called(), so no call is
        // counted.
        val target = agentTarget(agent) ?: return
        policy.called()
        val token = ++answerToken
        answering = agent.name
        scope.launch {
            try {
                val skill = AgentSkills.from(agent)
                val id = engine.start(
                    skill = skill,
                    meetingId = meetingId,
                    target = target,
                    anchorMs = request.endMs,
                    question = "${request.who}: ${request.text}",
                    trigger = SkillTrigger.AUTOMATIC,
                )
                // Publishes after the engine session exists, so the CALLING phase appears with the
                // agent name set above.
                publish()
                engine.run(id, skill, target)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation propagates; other failures are dropped here.
                throw e
            } catch (_: Throwable) {
            } finally {
                // Failures other than cancellation are swallowed above, yet this block still
                // clears the name and schedules a refresh.
                if (answerToken == token) answering = null
                publish()
                // Nothing else would republish when the policy's wait ends, so this moves WAITING
                // back to LISTENING on time.
                wake()
            }
        }
    }

    /** Schedules one publish after the policy's remaining wait. */
    private fun wake() {
        val wait = policy.remainingMs()
        if (wait <= 0) return
        // Only one pending refresh is kept; a newer wait replaces the older one.
        refresh?.cancel()
        refresh = scope.launch { delay(wait); publish() }
    }

    private fun routeTarget(): ModelTarget? {
        val models = this.models
        // Routing uses only the global default choice.
        return ModelSettings.resolve(models.connections, models.options, models.global)?.target
    }

    private fun agentTarget(agent: StoredAgent): ModelTarget? {
        val models = this.models
        // A pinned choice exists only when both the connection id and the model are set; otherwise
        // resolution falls back to the global choice.
        val pinned = agent.connectionId
            ?.let { connection -> agent.model?.let { ModelChoice(connection, it) } }
        return ModelSettings.resolve(models.connections, models.options, pinned, models.global)?.target
    }

    private fun publish() {
        val active = meeting != null && candidates.isNotEmpty() && routeTarget() != null
        if (!active) { _status.value = null; return }
        val calling = answering
        // Precedence runs from PAUSED to CALLING, ROUTING, LIMIT, WAITING and then LISTENING, so
        // pausing hides an active call.
        val phase = when {
            paused -> AutoPhase.PAUSED
            calling != null -> AutoPhase.CALLING
            routingNow -> AutoPhase.ROUTING
            policy.limited -> AutoPhase.LIMIT
            policy.waiting() -> AutoPhase.WAITING
            else -> AutoPhase.LISTENING
        }
        // The agent name is exposed only in the CALLING phase.
        _status.value = AutoStatus(phase, policy.calls, policy.maxCalls, calling.takeIf { phase == AutoPhase.CALLING })
    }

    private class Request(parts: List<LiveSentence>) {
        /**
         * Each fragment is trimmed and the fragments are joined with single spaces.
         */
        val text = parts.joinToString(" ") { it.text.trim() }.trim()
        /**
         * groupBy never yields an empty group, so maxOf always has an element.
         */
        val endMs = parts.maxOf { it.endMs }
        /**
         * A named person is used only for a SYSTEM-channel sentence that has a speaker; otherwise
         * the channel label stands in.
         */
        val who = run {
            val last = parts.last()
            last.speaker
                ?.takeIf { last.channel == SourceKind.SYSTEM }
                ?.let { MeetingStrings.person(it, last.name) }
                ?: MeetingStrings.speaker(last.channel)
        }
    }
}
