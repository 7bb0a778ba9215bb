/*
 * Drives the meeting assistant panel: it keeps one AssistantUiState flow that two paths fill.
 * publish rebuilds the composer from model settings, enabled agents, insight state and
 * attachments, and showCards turns the followed meeting's messages, segments and file labels into
 * cards and prep replies. follow must name a meeting first, because every action that starts a run
 * reads the meeting id from state and returns false without it. User actions check write access,
 * resolve a model target, take an engine mark and launch the run in the given scope. Jobs are kept
 * in running so delete and regenerate can find them, and accepted actions bump the requests
 * counter.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.ai.skills.AgentSkills
import com.dralevo.aparte.ai.skills.AutoRouter
import com.dralevo.aparte.ai.skills.BuiltInSkills
import com.dralevo.aparte.ai.skills.BuiltInTypes
import com.dralevo.aparte.ai.skills.ChatFile
import com.dralevo.aparte.ai.skills.ContextNaming
import com.dralevo.aparte.ai.skills.InsightParse
import com.dralevo.aparte.ai.skills.MeetingCommands
import com.dralevo.aparte.ai.skills.MeetingTypeSource
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ai.skills.ModelSettings
import com.dralevo.aparte.ai.skills.RequestRoute
import com.dralevo.aparte.ai.skills.RouteOption
import com.dralevo.aparte.ai.skills.Skill
import com.dralevo.aparte.ai.skills.SkillEngine
import com.dralevo.aparte.ai.skills.SkillRender
import com.dralevo.aparte.ai.skills.SkillSource
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.WriteAction
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.documents.FileReader
import com.dralevo.aparte.core.documents.LocalFiles
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.AgentRepository
import com.dralevo.aparte.core.storage.AssistantMessage
import com.dralevo.aparte.core.storage.AssistantRepository
import com.dralevo.aparte.core.storage.AssistantStatus
import com.dralevo.aparte.core.storage.ChatFileRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.MeetingContexts
import com.dralevo.aparte.core.storage.MeetingPreps
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.StoredAgent
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.ui.assistant.AttachStrings
import com.dralevo.aparte.ui.assistant.ChatAttachments
import com.dralevo.aparte.ui.assistant.picks
import com.dralevo.aparte.ui.assistant.trackedValues
import com.dralevo.aparte.ui.designsystem.markdown.Citations
import com.dralevo.aparte.ui.designsystem.markdown.Links
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Statuses that count as finished; follow copies membership into Meta.ended, which gates the
 * next-steps suggestion.
 */
internal val ENDED = setOf(MeetingStatus.DONE, MeetingStatus.INTERRUPTED)

/**
 * Each nullable collaborator switches one feature off: no insights makes insight return false, no
 * router sends plain text straight to ask, no commands makes command fall back to ask, no files
 * means no attachments, no chatFiles gives every card an empty file list and no agents leaves
 * agentList empty.
 */
class AssistantPresenter(
    private val engine: SkillEngine,
    private val assistant: AssistantRepository,
    private val meetings: MeetingRepository,
    connections: ConnectionRepository,
    private val settings: SettingsStore,
    private val skills: SkillSource,
    private val scope: CoroutineScope,
    private val export: MeetingExport?,
    private val format: TimeFormat,
    agents: AgentRepository? = null,
    private val types: MeetingTypeSource = BuiltInTypes.source,
    revisions: Flow<Long>? = null,
    private val insights: InsightRunner? = null,
    private val router: AutoRouter? = null,
    private val naming: ContextNaming? = null,
    private val onPrepSaved: (MeetingId) -> Unit = {},
    private val commands: MeetingCommands? = null,
    files: LocalFiles? = null,
    reader: FileReader = FileReader(),
    private val chatFiles: ChatFileRepository? = null,
    private val access: WriteAccess = AlwaysWritable,
    private val analytics: Analytics = NoOpAnalytics,
) {
    /** The chat image/file picks. Null without an attachment directory. */
    private val attachments = files?.let { ChatAttachments(it, reader, scope) }

    // Type of the followed meeting, read through types.type for the skill chips and the interview
    // flag; it stays null until the meeting's first Meta arrives.
    @Volatile private var typeId: String? = null

    // Latest snapshot of the followed meeting, or null before the first emission or when the
    // meeting is missing from the list; follow resets it.
    @Volatile private var meta: Meta? = null

    // Last combined snapshot for the followed meeting; showCards does nothing while it is null, so
    // cards appear only after messages, segments and labels have each emitted once.
    @Volatile private var shown: Shown? = null

    // bySeq maps a segment's seq to its Citation, and files maps a message id to the names of
    // files attached to it.
    private class Shown(
        val meetingId: MeetingId,
        val messages: List<AssistantMessage>,
        val bySeq: Map<Int, Citation>,
        val files: Map<Long, List<String>>,
    )

    // A data class, so distinctUntilChanged in follow skips meeting-list updates that leave these
    // fields unchanged and avoids needless republishing.
    private data class Meta(
        val typeId: String?,
        val planned: Boolean,
        val context: String?,
        val prep: String?,
        val ended: Boolean = false,
    )

    // Built at construction, when typeId is still null, so the first chips come from the null
    // meeting type.
    private val _state = MutableStateFlow(AssistantUiState(composer = composer()))
    val state: StateFlow<AssistantUiState> = _state.asStateFlow()

    // follow is the job that watches the current meeting; anchor supplies the live time for runs
    // that are given no liveMs.
    private var follow: Job? = null
    private var anchor: (() -> Long)? = null

    // Replaced as a whole by the settings collector and by selectModel; current() reads one
    // consistent copy.
    @Volatile private var models = Models()

    // Number of router requests in flight; the composer's routing flag is true while it is above
    // zero.
    @Volatile private var routing = 0

    // Count of accepted user actions, pushed to the composer on each publish.
    @Volatile private var requests = 0

    /** Saved agents, so a slash command resolves to a real one and the chips list it. */
    @Volatile private var agentList: List<StoredAgent> = emptyList()

    /** The runs in flight on this chat. */
    private val running = mutableMapOf<Long, Job>()

    // Starts the long-lived collectors; each one only stores its value and republishes.
    init {
        // The global model setting plus one per skill.
        val keys = listOf("model.default") + skills.skills().map { ModelSettings.skill(it.id) }
        // The key list is fixed here, so a skill added to the source later gets no per-skill model
        // setting observed. combine emits only after the connections flow and every settings flow
        // have emitted at least once.
        scope.launch {
            combine(
                connections.observeConnections(),
                combine(keys.map { settings.observe(it) }) { it.toList() },
            ) { saved, values ->
                // Values come in the same order as keys, so zip pairs each key with its value.
                val lookup = keys.zip(values).toMap()
                // options come from the saved connections, and global is the parsed
                // "model.default" value, which may be null.
                Models(
                    connections = saved,
                    options = ModelSettings.options(saved),
                    global = ModelChoice.parse(lookup["model.default"]),
                    // Only skills with a stored, parseable model choice get an entry.
                    skills =
                        skills.skills().mapNotNull { skill ->
                            ModelChoice.parse(lookup[ModelSettings.skill(skill.id)])?.let { skill.id to it }
                        }.toMap(),
                )
            }.collect { value ->
                models = value
                // Republish so the composer's model label, picks and connected flag follow the new
                // settings.
                publish()
            }
        }
        // Disabled agents are dropped here, so slash commands, routing options, chips and
        // regenerate never see them.
        agents?.let { repository -> scope.launch { repository.observe().collect { saved -> agentList = saved.filter { it.enabled }; publish() } } }
        // Each revision rebuilds both the composer and the cards, so skill names, render kinds and
        // availability are read again.
        revisions?.let { flow -> scope.launch { flow.collect { publish(); showCards() } } }
        insights?.let { runner -> scope.launch { runner.state.collect { publish() } } }
        attachments?.let { chat -> scope.launch { chat.state.collect { publish() } } }
    }

    /** Refresh the composer from the current models, skills, agents and attachments. */
    internal fun publish() {
        // The composer shows the model that resolves with no skill, from the global choice.
        val pinned = current(null)
        val options = models.options
        _state.update {
            // Attaching needs an attachment store, a resolved model and a question-asking skill
            // (composer.canAsk).
            val enabled = attachments != null && pinned != null && it.composer.canAsk
            it.copy(
                composer = it.composer.copy(
                    skills = skillChoices(),
                    agents = agentList.map { agent -> AgentChoice(agent.id, agent.name, agent.command) },
                    connected = pinned != null,
                    model = pinned?.label,
                    models = options.picks(),
                    modelValues = options.trackedValues(),
                    selectedModel = options.indexOf(pinned),
                    routing = routing > 0,
                    requests = requests,
                    interview = types.type(typeId).interview,
                    insights = insights?.state?.value?.enabled ?: false,
                    files = attachments?.state?.value ?: emptyList(),
                    canAttach = enabled,
                    suggestNextSteps = suggestNextSteps(pinned != null),
                ),
            )
        }
    }

    /** Count one accepted user action. */
    private fun counted(ok: Boolean): Boolean {
        // Rejected actions leave the counter and the UI untouched.
        if (ok) {
            requests++
            publish()
        }
        return ok
    }

    fun attach() {
        // Without AI write access the picker never opens.
        if (!access.allows(WriteAction.AI)) return
        if (canAttach()) attachments?.pick()
    }

    // True only when access, canAttach and the attachment store all accept the paths.
    fun dropFiles(paths: List<String>): Boolean = access.allows(WriteAction.AI) && canAttach() && attachments?.add(paths) == true

    fun removeFile(key: Int) {
        attachments?.remove(key)
    }

    fun toggleImage(key: Int) {
        attachments?.toggleImage(key)
    }

    // Also requires a followed meeting, which publish alone does not check.
    private fun canAttach(): Boolean = attachments != null && _state.value.meetingId != null && _state.value.composer.canAttach

    /** Run a saved agent on the open meeting from the assistant panel. */
    fun sendToAgent(agentId: Long, text: String, anchorMs: Long? = null): Boolean = counted(toAgent(agentId, text, anchorMs, emptyList<ChatFile>()))

    private fun toAgent(
        id: Long,
        text: String,
        liveMs: Long?,
        attached: List<ChatFile>,
    ): Boolean {
        // Only enabled agents are in agentList, so a disabled or unknown id returns false.
        val agent = agentList.find { it.id == id } ?: return false
        // Blank text is rejected rather than sent as an empty request.
        val trimmed = text.trim().takeIf(String::isNotEmpty) ?: return false
        // The agent's own connection and model, when both are set, outrank the global and
        // per-skill choices.
        return start(AgentSkills.from(agent), trimmed, choice(agent), liveMs, attachments = attached)
    }

    /** Build an insight card for the open meeting when the live insight feature is enabled. Returns whether that meeting's analysis started. */
    fun insight(
        text: String? = null,
        anchorMs: Long? = null,
    ): Boolean {
        // Every guard returns false before anything is counted.
        if (!access.allows(WriteAction.AI)) return false
        val runner = insights ?: return false
        val meetingId = _state.value.meetingId ?: return false
        if (!runner.state.value.enabled) return false
        val trimmed = text?.trim()?.takeIf(String::isNotEmpty)
        // Explicit anchor first, then the live anchor supplier, then Long.MAX_VALUE.
        val liveMs = anchorMs ?: anchor?.invoke() ?: Long.MAX_VALUE
        // The runner returns null when it does not start, and that becomes false.
        return counted(runner.start(meetingId, trimmed, liveMs, false) != null)
    }

    /** Follow a meeting's cards. Re-entering the open meeting keeps the pass already in flight. */
    fun follow(
        meetingId: MeetingId?,
        liveAnchor: (() -> Long)? = null,
    ) {
        // The anchor is replaced even when the same meeting stays followed.
        anchor = liveAnchor
        // The early return needs both the same id and a live job; following null again with no job
        // still runs the reset below.
        if (meetingId == _state.value.meetingId && follow?.isActive == true) return
        // The old collector is cancelled and all per-meeting state cleared before the new meeting
        // is set, so no stale cards or prep show under it.
        follow?.cancel()
        attachments?.clear()
        typeId = null
        meta = null
        shown = null
        _state.update { it.copy(meetingId = meetingId, cards = emptyList(), prep = PrepUiState()) }
        publish()
        // Following null leaves the cleared state with no collector.
        if (meetingId == null) return
        follow =
            scope.launch {
                // A child of the follow job, so cancelling follow stops the meta and message
                // collectors together.
                launch {
                    // An absent meeting maps to null, which clears typeId and meta.
                    meetings.observeMeetings().map { list ->
                        list.firstOrNull { it.id == meetingId }?.let { m ->
                            Meta(m.typeId, m.planned, m.context, m.prep, m.status in ENDED)
                        }
                    }.distinctUntilChanged().collect { about ->
                        typeId = about?.typeId
                        meta = about
                        publish()
                        showCards()
                    }
                }
                // Messages, transcript segments and file labels are combined into one snapshot.
                combine(
                    assistant.observeMessages(meetingId),
                    meetings.observeSegments(meetingId),
                    chatFiles?.observeMeeting(meetingId) ?: flowOf(emptyList()),
                ) { messages, segments, labels ->
                    val citations = segments.associate { it.seq to Citation(it.seq, it.id, it.startMs) }
                    // Labels without a message id are dropped. Example: (5,"a.pdf"), (5,"b.png"),
                    // (null,"c") gives {5: [a.pdf, b.png]}.
                    val named =
                        labels
                            .mapNotNull { label -> label.messageId?.let { it to label.name } }
                            .groupBy({ it.first }, { it.second })
                    Shown(meetingId, messages, citations, named)
                }.collect { snapshot ->
                    shown = snapshot
                    // Cards are rebuilt on every snapshot, and the meeting-id check in showCards
                    // drops stale ones.
                    showCards()
                }
            }
    }

    // Uses no question; a skill missing from the source returns false.
    fun run(skillId: String): Boolean = counted(start(skillId, question = null))

    /** Make one of the connected models the default for every chat skill. */
    fun selectModel(index: Int) {
        // Indexes follow models.options, the same list whose picks and indexOf feed the composer,
        // so a UI index maps back directly.
        val chosen = models.options.getOrNull(index)?.choice ?: return
        // Applied in memory first so the composer updates at once; the persisted value later comes
        // back through the settings collector.
        models = models.copy(global = chosen)
        publish()
        scope.launch { settings.set("model.default", chosen.value) }
    }

    // A plain question, with no live anchor override, code off and no attachments.
    fun ask(question: String): Boolean = counted(ask(question, null, false))

    private fun ask(
        question: String,
        liveMs: Long?,
        code: Boolean,
        attached: List<ChatFile> = emptyList(),
    ): Boolean {
        val trimmed = question.trim()
        // The first question-asking skill handles every freeform ask; with none, even non-empty
        // text returns false.
        val skill = skills.skills().firstOrNull { it.asksQuestion } ?: return false
        if (trimmed.isEmpty()) return false
        return start(skill, trimmed, null, liveMs, code, attachments = attached)
    }

    /** Start the prep chat when a planned meeting opens. */
    fun begin(meetingId: MeetingId) {
        // Prep only starts for meetings stored as planned, with no objective, so the skill opens
        // the dialogue.
        if (!access.allows(WriteAction.AI)) return
        scope.launch { if (meetings.meeting(meetingId)?.planned == true) startPrep(meetingId, null) }
    }

    /** A reply to the prep chat: saves its context or prep, or sends the reply on as a message. */
    fun reply(reply: PrepReply) {
        // Checks access with no WriteAction argument, unlike the other entry points.
        if (!access.allows()) return
        val meetingId = _state.value.meetingId ?: return
        // Only replies currently offered by prepState are accepted.
        if (reply !in _state.value.prep.replies) return
        // The parsed content comes from the newest prepare message.
        val result = shown?.messages?.lastOrNull { it.skillId == "prepare" } ?: return
        val parts = PrepText.parse(result.text)
        when (reply) {
            // The context is saved and naming runs in a launch. The follow-up prep turn starts
            // right away, so it does not wait for the save.
            PrepReply.SAVE_CONTEXT -> {
                val context = parts.context ?: return
                scope.launch {
                    meetings.setContext(meetingId, context)
                    naming?.run(meetingId)
                }
                startPrep(meetingId, PrepStrings.message(reply))
            }
            // Saving the prep ends the dialogue: no further turn starts, and the onPrepSaved
            // callback runs after the save.
            PrepReply.SAVE_PREP -> {
                val prep = parts.prep ?: return
                scope.launch {
                    meetings.setPrep(meetingId, prep)
                    onPrepSaved(meetingId)
                }
            }
            else -> startPrep(meetingId, PrepStrings.message(reply))
        }
    }

    // The typed objective seeds a prep turn for the followed meeting.
    private fun prepare(
        objective: String,
        attached: List<ChatFile>,
    ): Boolean {
        val meetingId = _state.value.meetingId ?: return false
        val trimmed = objective.trim().takeIf(String::isNotEmpty) ?: return false
        return startPrep(meetingId, trimmed, attached)
    }

    private fun startPrep(
        meetingId: MeetingId,
        objective: String?,
        attachments: List<ChatFile> = emptyList(),
    ): Boolean {
        // Falls back to the built-in prepare skill when the source lacks one.
        val skill = (skills.skill("prepare") ?: BuiltInSkills.source.skill("prepare")) ?: return false
        // Any streaming message in this meeting blocks a new prep turn, whatever its skill.
        val running = shown?.takeIf { it.meetingId == meetingId }?.messages?.any { it.status == AssistantStatus.STREAMING } ?: false
        if (running) return false
        // liveMs is 0L, so prep runs anchor at zero instead of the live time, and the meeting id
        // is passed explicitly.
        return start(skill, objective, null, 0L, meetingId = meetingId, attachments = attachments)
    }

    /** Send one composer message. For a planned meeting it seeds the prep dialogue. Otherwise a slash command routes to its skill or to a saved agent, and plain text goes to the router or the freeform ask. */
    fun submit(
        text: String,
        withFiles: Boolean = true,
    ): Boolean {
        if (!access.allows(WriteAction.AI)) return false
        // withFiles = false ignores attachments entirely, chosen ones included.
        val chat = if (withFiles) attachments else null
        // Refused while attachments are still being read, so no half-read file is sent.
        if (chat?.reading == true) return false
        val attached = chat?.chosen().orEmpty()
        val planned = meta?.planned == true
        val typed = text.trim()
        // Attachments alone stand in for the text.
        val message = typed.ifEmpty { if (attached.isEmpty()) "" else if (planned) AttachStrings.shared(attached.size) else AttachStrings.request(attached.size) }
        val started = if (planned) prepare(message, attached) else routed(message, attached)
        // Empty it only once the send took, so a rejected command loses nothing.
        if (started) chat?.clear()
        // Any rejected slash message is tracked as an unknown command, whichever check failed.
        if (!started && message.startsWith("/")) analytics.track(AnalyticsEvent.AppError(ErrorArea.CHAT, ErrorKind.UNKNOWN_COMMAND))
        return counted(started)
    }

    private fun routed(
        text: String,
        attached: List<ChatFile>,
    ): Boolean {
        val trimmed = text.trim()
        if (trimmed.startsWith("/")) {
            // The command keeps its slash and is lowercased. Example: "/Summary now please" gives
            // "/summary" with rest "now please".
            val command = trimmed.substringBefore(' ').lowercase()
            // With no text after the command but with files attached, the request wording for
            // those files becomes the rest.
            val rest = trimmed.substringAfter(' ', "").trim().ifEmpty { if (attached.isEmpty()) "" else AttachStrings.request(attached.size) }
            val skill = skills.command(command)
            if (skill != null) {
                // A question-asking skill needs text after the command.
                return if (skill.asksQuestion) rest.isNotEmpty() && start(skill.id, rest, attachments = attached) else start(skill.id, null, attachments = attached)
            }
            // A command that matches no skill may still match an enabled agent.
            val agent = agentList.find { it.command == command } ?: return false
            return toAgent(agent.id, rest, null, attached)
        }
        if (trimmed.isEmpty()) return false
        // Without a router, plain text goes straight to the freeform ask.
        val upstream = router ?: return ask(trimmed, null, false, attached)
        // Routing needs a meeting and a resolved model target; missing either returns false with
        // no fallback.
        val meetingId = _state.value.meetingId ?: return false
        val pinned = current(null) ?: return false
        val target = pinned.target ?: return false
        // The live time is captured at send, before the router's delay.
        val liveMs = anchor?.invoke() ?: Long.MAX_VALUE
        // Each agent is described by its trigger, or else its description, or else its name.
        val options = agentList.map { RouteOption(it.id, it.trigger.ifBlank { it.description.ifBlank { it.name } }) }
        // Published before the launch so the routing indicator appears at once.
        routing++
        publish()
        scope.launch {
            val route =
                try {
                    upstream.request(meetingId, trimmed, options, target, attached.map { it.name })
                } finally {
                    // The counter is balanced and published on success, on failure and on
                    // cancellation. A thrown error still propagates after this, so nothing is
                    // dispatched.
                    routing--
                    publish()
                }
            // The result is dropped if the user moved to another meeting while routing.
            if (_state.value.meetingId != meetingId) return@launch
            // A null route becomes a plain question without code.
            dispatch(route ?: RequestRoute.Ask(false), trimmed, liveMs, attached)
        }
        // True means the route request was launched, not that a run started.
        return true
    }

    /** Run what the router chose. An unknown name falls back to the question itself. */
    internal fun dispatch(
        route: RequestRoute,
        text: String,
        liveMs: Long,
        attached: List<ChatFile>,
    ) {
        // Every branch that cannot run what was chosen falls back to ask with the same text, time
        // and files.
        when (route) {
            is RequestRoute.Run -> {
                // A missing skill or a failed start sends the text to ask instead.
                val skill = skills.skill(route.skillId)
                if (skill == null || !start(skill, question = null, choice = null, liveMs = liveMs, attachments = attached)) ask(text, liveMs, false, attached)
            }
            is RequestRoute.Agent -> {
                // For an agent route, route.code is kept whether the agent runs or the fallback
                // ask does.
                val agent = agentList.find { it.id == route.id }
                if (agent == null) ask(text, liveMs, route.code, attached) else start(AgentSkills.from(agent), text, choice(agent), liveMs, route.code, attachments = attached)
            }
            is RequestRoute.Ask -> ask(text, liveMs, route.code, attached)
            // Commands are handled asynchronously by command.
            RequestRoute.Command -> command(text, liveMs, attached)
        }
    }

    /** Run a meeting command, or ask when commands, the meeting or a model are missing. */
    private fun command(
        text: String,
        liveMs: Long,
        attached: List<ChatFile>,
    ) {
        // All three inputs are captured before the launch, so the run uses the meeting and model
        // current when it was requested.
        val runner = commands
        val meetingId = _state.value.meetingId
        val target = current(null)?.target
        if (runner == null || meetingId == null || target == null) {
            ask(text, liveMs, false, attached)
            return
        }
        scope.launch {
            val id = try {
                runner.run(meetingId, text, target, liveMs, attached)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                analytics.track(AnalyticsEvent.AppError(ErrorArea.CHAT, ErrorKind.UNEXPECTED))
                null
            }
            // No command result: fall back to a plain question if the meeting is still shown.
            if (id == null && _state.value.meetingId == meetingId) ask(text, liveMs, false, attached)
        }
    }

    /** Run again in place, with the card's own route. */
    fun regenerate(cardId: Long) {
        // Both insight and skill cards are rerun in place under the same card id.
        if (!access.allows(WriteAction.AI)) return
        val cards = _state.value.cards.find { it.id == cardId } ?: return
        // Insight cards go to the insight runner, and only when not streaming.
        if (cards.skillId == "insights") {
            if (cards.status != AssistantStatus.STREAMING) insights?.regenerate(cardId)
            return
        }
        // Agent cards are recognised by their skill id and need the agent to still be enabled.
        val agent = AgentSkills.agentId(cards.skillId)?.let { id -> agentList.find { it.id == id } }
        // Tries the agent-derived skill first, then the skill source; with neither, nothing
        // happens.
        val skill = (if (agent != null) AgentSkills.from(agent) else null) ?: skills.skill(cards.skillId) ?: return
        // Agents resolve with their own model choice, other skills with their per-skill setting.
        val pinned = if (agent != null) current(null, choice(agent)) else current(cards.skillId)
        val target = pinned?.target ?: return
        if (cards.status == AssistantStatus.STREAMING) return
        // The entry stays after completion, and isActive treats a finished job as free.
        if (running[cardId]?.isActive == true) return
        // The mark is taken before the launch and handed to the engine.
        val requested = engine.mark()
        running[cardId] = scope.launch { engine.regenerate(cardId, skill, target, requested) }
    }

    fun delete(cardId: Long) {
        // Cancels a local run and any insight run before deleting the stored message.
        running.remove(cardId)?.cancel()
        insights?.cancel(cardId)
        scope.launch { assistant.delete(cardId) }
    }

    fun copy(cardId: Long) {
        // Copies the card's plain-text rendering, not its markdown.
        val cards = _state.value.cards.find { it.id == cardId } ?: return
        export?.copy(CardText.plain(cards))
    }

    /** Copy verbatim text. */
    fun copyText(text: String) {
        export?.copy(text)
    }

    /** Open a link from a card, only when Links allows it. */
    fun openLink(url: String) {
        // URLs that Links rejects are ignored silently.
        if (Links.allowed(url)) export?.open(url)
    }

    /** Fill the clipboard with the whole transcript. */
    fun copyTranscript(meeting: MeetingId? = null) {
        scope.launch {
            // Nothing is copied when there is no transcript.
            transcript(meeting)?.let { export?.copy(it.second) }
        }
    }

    /** Save the transcript as a text file. */
    fun exportTranscript(meeting: MeetingId? = null) {
        scope.launch {
            // The file is named after the meeting title.
            transcript(meeting)?.let { export?.save("${it.first}.txt", it.second) }
        }
    }

    // Returns (title, text), or null when no meeting is given or followed, the meeting is missing
    // or no sentences result.
    private suspend fun transcript(meetingId: MeetingId?): Pair<String, String>? {
        // An explicit id wins over the followed meeting.
        val id = meetingId ?: _state.value.meetingId ?: return null
        val meeting = meetings.meeting(id) ?: return null
        val sentences = sentences(meetings.segments(id), meetings.speakers(id.value))
        if (sentences.isEmpty()) return null
        // The title is built from the stored title, the start time and the format.
        val title = MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format)
        // The heading joins title and day-month with " · ", and speech times are formatted
        // relative to the meeting start.
        return title to TranscriptText.format("$title · ${format.dayMonth(meeting.startedAtEpochMs)}", sentences, MeetingStrings.speechTime(meeting.startedAtEpochMs, format))
    }

    private fun start(
        skillId: String,
        question: String?,
        attachments: List<ChatFile> = emptyList(),
    ): Boolean {
        // Resolves the id; an unknown skill returns false.
        val skill = skills.skill(skillId) ?: return false
        // liveMs null, so the live anchor supplies the time.
        return start(skill, question, null, null, attachments = attachments)
    }

    private fun start(
        skill: Skill,
        question: String?,
        choice: ModelChoice?,
        liveMs: Long?,
        code: Boolean = false,
        meetingId: MeetingId? = null,
        attachments: List<ChatFile> = emptyList(),
    ): Boolean {
        // The write-access check here covers every run path, since all of them go through this
        // function.
        if (!access.allows(WriteAction.AI)) return false
        // A caller's meeting id, as prep passes it, wins over the followed one.
        val meetingId = meetingId ?: _state.value.meetingId ?: return false
        // With no explicit choice and no system prompt the per-skill setting applies. Otherwise
        // the passed choice (possibly null) ranks above the global one and no per-skill setting is
        // used.
        val pinned = if (choice == null && skill.system == null) current(skill.id) else current(null, choice)
        val target = pinned?.target ?: return false
        // Anchored before the launch.
        val anchorMs = liveMs ?: anchor?.invoke() ?: Long.MAX_VALUE
        // The mark is taken before the launch and passed to run.
        val requested = engine.mark()
        scope.launch {
            val messageId = engine.start(skill, meetingId, target, anchorMs, question, code, attached = attachments)
            // The job is registered only once start returns a message id, so a delete before that
            // finds nothing to cancel.
            running[messageId] = coroutineContext[Job]!!
            try {
                engine.run(messageId, skill, target, requested)
            } finally {
                running.remove(messageId)
            }
        }
        // True means launched; the run's own failures are not reported here.
        return true
    }

    // Snapshot of everything model resolution needs, with empty defaults until settings arrive.
    private data class Models(
        val connections: List<StoredConnection> = emptyList(),
        val options: List<ModelOption> = emptyList(),
        val global: ModelChoice? = null,
        val skills: Map<String, ModelChoice> = emptyMap(),
    )

    // The per-skill choice is passed ahead of the global one; with skillId null only the global
    // choice is passed.
    private fun current(skillId: String?): ModelOption? {
        val models = this.models
        return ModelSettings.resolve(
            models.connections,
            models.options,
            skillId?.let { models.skills[it] },
            models.global,
        )
    }

    /** An agent's own model ranks above any global or per-skill choice. */
    private fun current(
        skillId: String?,
        agent: ModelChoice?,
    ): ModelOption? {
        val models = this.models
        return ModelSettings.resolve(
            models.connections,
            models.options,
            agent,
            skillId?.let { models.skills[it] },
            models.global,
        )
    }

    // Both connectionId and model must be set, otherwise null and the agent uses the normal
    // resolution.
    private fun choice(agent: StoredAgent): ModelChoice? = agent.connectionId?.let { id -> agent.model?.let { ModelChoice(id, it) } }

    /** Put the followed meeting's messages on screen as cards, with the prep state for a planned meeting. */
    internal fun showCards() {
        // Meta may still be null here, in which case the meeting is treated as not planned.
        val current = shown ?: return
        val about = meta
        val planned = about?.planned ?: false
        // Prep messages only show while the meeting is still planned.
        val messages = if (planned) current.messages else current.messages.filter { it.skillId != "prepare" }
        // Each card gets the file names attached to its message, or none.
        val cards = messages.map { card(it, current.bySeq, current.files[it.id] ?: emptyList()) }
        val prep = if (about != null && about.planned) prepState(current.messages, about) else PrepUiState()
        _state.update {
            // A snapshot for a meeting that is no longer followed is ignored.
            if (it.meetingId == current.meetingId) {
                it.copy(
                    cards = cards,
                    composer = it.composer.copy(suggestNextSteps = suggestNextSteps(it.composer.connected)),
                    prep = prep,
                )
            } else {
                it
            }
        }
    }

    /** Offer next steps once an ended meeting has none yet. */
    private fun suggestNextSteps(connected: Boolean): Boolean {
        // Needs loaded messages, a model, an ended meeting, a question skill and no existing
        // next-steps message.
        val current = shown ?: return false
        return connected &&
            meta?.ended == true &&
            _state.value.composer.canAsk &&
            current.messages.none { it.skillId == "next-steps" }
    }

    private fun prepState(
        messages: List<AssistantMessage>,
        about: Meta,
    ): PrepUiState {
        // Only the newest prepare message decides the offered replies.
        val last = messages.lastOrNull { it.skillId == "prepare" }
        // Saved means a prep is stored and no prepare turn is streaming.
        val saved = about.prep != null && last?.status != AssistantStatus.STREAMING
        // Replies come only from a finished message, never from one still streaming or failed.
        if (last != null && last.status == AssistantStatus.DONE) {
            val parts = PrepText.parse(last.text)
            val prep = parts.prep
            val context = parts.context
            val replies =
                when {
                    // Checked in order: new prep, new context, an offer, then a trailing question.
                    // Example: a parsed prep equal to the stored one after clean gives no reply,
                    // so the saved state can show.
                    prep != null -> if (MeetingPreps.clean(prep) != about.prep) listOf(PrepReply.SAVE_PREP) else emptyList()
                    context != null -> if (MeetingContexts.clean(context) != about.context) listOf(PrepReply.SAVE_CONTEXT) else emptyList()
                    parts.offer -> listOf(PrepReply.PREPARE, PrepReply.NOT_NOW)
                    else -> if (parts.display.trimEnd().endsWith("?")) listOf(PrepReply.SKIP) else emptyList()
                }
            // Saved shows only when there is nothing left to answer.
            return PrepUiState(true, replies, saved && replies.isEmpty())
        }
        return PrepUiState(true, saved = saved)
    }

    private fun card(
        message: AssistantMessage,
        bySeq: Map<Int, Citation>,
        files: List<String>,
    ): AssistantCard {
        // The skill may be missing, as for agent cards whose skill id is not in the source.
        val skill = skills.skill(message.skillId)
        val agentId = AgentSkills.agentId(message.skillId)
        // Unknown skills render as markdown.
        val render = skill?.render ?: SkillRender.MARKDOWN
        // The citation numbers the card refers to, read from its structured or plain output.
        val seqs =
            if (render == SkillRender.INSIGHT) {
                (InsightParse.parse(message.json) ?: emptyList()).flatMap { item -> item.evidence + Citations.seqs(item.meeting ?: "") }
            } else if (render == SkillRender.CHECKLIST) {
                // Checklists cite through decision and item evidence; unparseable JSON gives none.
                NextSteps.parse(message.json)?.let { steps -> steps.decisions.flatMap { it.evidence } + steps.items.flatMap { it.evidence } } ?: emptyList()
            } else {
                Citations.seqs(message.text)
            }
        // The name falls back from skill name to the message's title to its raw skill id.
        val name = skill?.name ?: message.title ?: message.skillId
        // Prep cards show only the parsed display part.
        val text = if (message.skillId == "prepare") PrepText.parse(message.text).display else message.text
        // Duplicates are removed and seqs with no segment dropped. Example: cites 3, 3, 9 with
        // only seq 3 known gives {3}.
        val citations = seqs.distinct().mapNotNull { bySeq[it] }.associateBy { it.seq }
        // A card without its skill still runs when it belongs to a saved agent.
        val available =
            if (skill == null || render == SkillRender.INSIGHT && insights == null) {
                agentId != null && agentList.any { it.id == agentId }
            } else {
                true
            }
        return AssistantCard(
            message.id,
            message.skillId,
            name,
            message.question,
            message.providerLabel,
            message.status,
            text,
            message.error,
            message.anchorMs,
            citations,
            render,
            message.json,
            available,
            files,
        )
    }

    /** The meeting skills the composer can run as buttons, for the current meeting type. */
    private fun skillChoices(): List<SkillChoice> {
        // Only skills suited to the current meeting type are offered.
        val suits = types.type(typeId)
        // Routed built-ins and question skills get no chip.
        return skills
            .skills(suits)
            .filterNot { it.asksQuestion || it.id in BuiltInSkills.ROUTED }
            .map { SkillChoice(it.id, it.name, it.command) }
    }

    // canAsk is fixed at construction from whether any skill asks questions.
    private fun composer(): ComposerState =
        ComposerState(
            skills = skillChoices(),
            canAsk = skills.skills().any { it.asksQuestion },
        )
}
