/*
 * Keeps one UI state flow for the Agents screen. It merges the stored agents with the model
 * options built from stored connections into labelled rows, and it tracks a single draft form or a
 * single pending delete. Edits pass through change, which clears validation problems and keeps the
 * assist editor in step. Save picks up any text written outside, checks the draft against the
 * other agents, then writes through run. Run marks the state busy, turns failures into an error
 * message and an analytics event, and applies its close step only on success.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.AgentProblem
import com.dralevo.aparte.ai.skills.AgentSkills
import com.dralevo.aparte.ai.skills.DocKind
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelOption
import com.dralevo.aparte.ai.skills.ModelSettings
import com.dralevo.aparte.ai.skills.SkillSource
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.AgentRepository
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.StoredAgent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the Agents screen: the saved agents ([AgentRepository]) and the
 * one in-place [AgentForm] being drafted. Editing and deleting are mutually
 * exclusive with one another.
 *
 * The instructions field can be grown in place or written outside, through
 * [ExternalText].
 */
class AgentsPresenter(
    private val agents: AgentRepository,
    connections: ConnectionRepository,
    private val skills: SkillSource,
    private val clock: WallClock,
    private val scope: CoroutineScope,
    editor: TextEditorLauncher? = null,
    val assist: AssistEditor? = null,
    private val analytics: Analytics = NoOpAnalytics,
) {

    /** Only present when an editor launcher is given. */
    private val outside: ExternalText? = editor?.let { ExternalText(it, analytics) }
    /**
     * canOpenOutside is fixed at construction and is true only when an editor launcher was
     * supplied.
     */
    private val _state = MutableStateFlow(AgentsUiState(canOpenOutside = outside != null))
    val state: StateFlow<AgentsUiState> = _state.asStateFlow()

    init {
        scope.launch {
            // Either source emitting rebuilds every row, so labels follow connection changes; an
            // agent whose model choice matches no option gets a null label.
            combine(agents.observe(), connections.observeConnections()) { list, stored ->
                val options = ModelSettings.options(stored)
                options to list.map { agent -> AgentRow(agent, label(agent, options)) }
            }.collect { (options, rows) ->
                _state.update { it.copy(agents = rows, models = options) }
            }
        }
    }

    fun startNew() {
        // A dirty form is not replaced; busyEditing bumps the focus counter and the call does
        // nothing.
        if (_state.value.busy || busyEditing()) return
        outside?.close()
        open(AgentForm())
    }

    fun startEdit(agent: StoredAgent) {
        val form = AgentForm(
            id = agent.id,
            name = agent.name,
            description = agent.description,
            instructions = agent.instructions,
            command = agent.command ?: "",
            // A stored choice that is no longer offered is dropped.
            model = agent.choice()?.takeIf { c -> _state.value.models.any { it.choice == c } },
            scope = agent.scope,
            trigger = agent.trigger,
            automatic = agent.automatic,
        )
        // The form is built before the guard, so when busy or dirty it is simply thrown away.
        if (_state.value.busy || busyEditing()) return
        outside?.close()
        open(form)
    }

    /**
     * Does nothing when no form is open; any edit wipes the problems left by a failed save.
     */
    fun change(form: AgentForm) =
        _state.update { state ->
            if (state.editing != null) state.copy(editing = form.copy(problems = emptySet())) else state
        }.also {
            // The state is read again after the update, so the assist editor only tracks text when
            // a form is still open.
            _state.value.editing?.let { assist?.track(it.instructions) }
        }

    /** Hands the instructions to another app to be written there. */
    fun openOutside() {
        val form = _state.value.editing ?: return
        val external = outside ?: return
        if (_state.value.busy) return
        val opened = external.open(form.name, AgentsStrings.INSTRUCTIONS_FILE, form.instructions)
        // The return value of open alone picks OPEN or FAILED.
        _state.update { it.copy(outside = if (opened) OutsideEdit.OPEN else OutsideEdit.FAILED) }
    }

    /** Reads back whatever the user wrote in the other app. */
    fun pickUp() {
        val form = _state.value.editing ?: return
        if (_state.value.busy) return
        // A null result, or having no outside editor, leaves the form as it is.
        val result = outside?.pickUp() ?: return
        change(form.copy(instructions = result))
    }

    fun save() {
        if (_state.value.editing == null || _state.value.busy) return
        // Picking up first so text written outside takes part in the checks.
        pickUp()
        // Read again because pickUp may have replaced the form through change.
        val form = _state.value.editing ?: return
        // The agent being edited is left out so it cannot clash with itself; a new form has a null
        // id, so every saved agent is compared.
        val others = _state.value.agents.map { it.agent }.filter { it.id != form.id }
        val problems = AgentSkills.problems(form.draft, others, skills)
        if (problems.isNotEmpty()) {
            // The problems stay on the form until the next change clears them.
            _state.update { it.copy(editing = form.copy(problems = problems)) }
            return
        }
        val draft = AgentSkills.clean(form.draft)
        // Editing is cleared only on success; on failure the form stays open with the error set.
        run(close = { it.copy(editing = null, outside = null, original = null, discarding = false) }) {
            // A null id means the form was started by startNew.
            if (form.id == null) agents.create(draft, clock.epochMillis())
            else agents.update(form.id, draft, clock.epochMillis())
            outside?.close()
            assist?.close()
        }
    }

    fun setEnabled(agent: StoredAgent, enabled: Boolean) {
        scope.launch {
            // Failures are swallowed here: there is no busy flag, no error state and no analytics
            // event.
            runCatching { agents.setEnabled(agent.id, enabled, clock.epochMillis()) }
        }
    }

    fun startDelete(agent: StoredAgent) {
        if (_state.value.busy || busyEditing()) return
        outside?.close()
        assist?.close()
        // busy is checked again inside the update because it may have changed since the guard.
        _state.update {
            if (it.busy) it else
                it.copy(editing = null, deleting = agent, error = null,
                    outside = null, original = null, discarding = false)
        }
    }

    fun delete() {
        val agent = _state.value.deleting ?: return
        // On failure deleting stays set, so delete can be called again.
        run(close = { it.copy(deleting = null) }) { agents.delete(agent.id) }
    }

    fun cancel() {
        val state = _state.value
        if (state.busy) return
        // The first cancel on a dirty form only asks for confirmation; a second cancel while
        // discarding is set goes on to discard.
        if (state.dirty && !state.discarding) {
            _state.update { it.copy(discarding = true) }
            return
        }
        discard()
    }

    /** The one implementation behind Cancel and the confirmed discard. */
    fun discard() {
        if (_state.value.busy) return
        outside?.close()
        assist?.close()
        _state.update {
            if (it.busy) it else
                it.copy(editing = null, deleting = null, error = null,
                    outside = null, original = null, discarding = false)
        }
    }

    fun keepEditing() {
        _state.update { it.copy(discarding = false) }
    }

    private fun busyEditing(): Boolean {
        if (!_state.value.dirty) return false
        // Increments focus on every refused attempt, for example 3 becomes 4.
        _state.update { it.copy(focus = it.focus + 1) }
        return true
    }

    private fun open(form: AgentForm) {
        _state.update {
            if (it.busy) it else
                it.copy(editing = form, deleting = null, error = null,
                    outside = null, original = form, discarding = false,
                    focus = it.focus + 1)
        }
        // An identity check: if the update was skipped because of busy, editing is not this form,
        // and no assist session is opened.
        if (_state.value.editing !== form) return
        // The session reads instructions from the open form, writes them back through change, and
        // reports a problem only when the text is blank.
        assist?.open(
            AssistSession(
                DocKind.ASSISTANT,
                form.name.ifBlank { AgentsStrings.NEW_TITLE },
                8000,
                { _state.value.editing?.instructions ?: "" },
                { text -> _state.value.editing?.let { change(it.copy(instructions = text)) } },
                { text ->
                    if (text.isBlank()) listOf(AgentsStrings.problem(AgentProblem.INSTRUCTIONS_EMPTY))
                    else emptyList()
                },
            )
        )
    }

    private fun run(close: (AgentsUiState) -> AgentsUiState, action: suspend () -> Unit) {
        if (_state.value.busy) return
        // A stale error is cleared when a new action starts.
        _state.update { it.copy(busy = true, error = null) }
        scope.launch {
            val result = runCatching { action() }
            result.exceptionOrNull()?.let {
                analytics.track(
                    AnalyticsEvent.AppError(ErrorArea.AGENTS, ErrorKind.UNEXPECTED, AnalyticsEvent.AppError.typeOf(it))
                )
            }
            _state.update {
                // busy is cleared before close runs, so close sees a non-busy state.
                if (result.isSuccess) close(it.copy(busy = false))
                else it.copy(busy = false, error = AgentsStrings.FAILED)
            }
        }
    }

    private fun StoredAgent.choice(): ModelChoice? {
        // Both a connection id and a model are needed; if either is missing there is no choice.
        val connection = connectionId ?: return null
        val id = model ?: return null
        return ModelChoice(connection, id)
    }

    private fun label(agent: StoredAgent, options: List<ModelOption>): String? {
        val choice = agent.choice() ?: return null
        // Returns null when no offered option matches the choice.
        return options.firstOrNull { it.choice == choice }?.label
    }
}
