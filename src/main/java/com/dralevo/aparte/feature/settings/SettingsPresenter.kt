package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.llm.Credential
import com.dralevo.aparte.ai.llm.LlmError
import com.dralevo.aparte.ai.llm.LlmException
import com.dralevo.aparte.ai.llm.LlmProvider
import com.dralevo.aparte.ai.llm.ModelPrices
import com.dralevo.aparte.ai.llm.ProviderConnection
import com.dralevo.aparte.ai.llm.ProviderKind
import com.dralevo.aparte.ai.skills.AssistantSettings
import com.dralevo.aparte.ai.skills.BuiltInSkills
import com.dralevo.aparte.ai.skills.EngineStrings
import com.dralevo.aparte.ai.skills.InsightSettings
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelSettings
import com.dralevo.aparte.ai.skills.OnDeviceSetup
import com.dralevo.aparte.ai.skills.SkillSource
import com.dralevo.aparte.ai.skills.SpeakerNameSettings
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.secrets.SecretStore
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.EgressKind
import com.dralevo.aparte.core.storage.EgressLog
import com.dralevo.aparte.core.storage.MeetingSearch
import com.dralevo.aparte.core.storage.NewConnection
import com.dralevo.aparte.core.storage.SettingsStore
import com.dralevo.aparte.core.storage.StoredConnection
import com.dralevo.aparte.core.storage.StoredModel
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Settings screen — models + provider connections.
 *
 * A tested draft's key is held in the [SecretStore] under [pending] until the draft is saved;
 * discarding the draft deletes that stored secret, so no orphan is kept.
 */
public class SettingsPresenter(
    private val connections: ConnectionRepository,
    egress: EgressLog,
    private val settings: SettingsStore,
    private val meetings: MeetingSearch,
    internal val secrets: SecretStore,
    /** Transport per provider kind — the presenter tests a draft via its own kind. */
    private val providers: Map<ProviderKind, LlmProvider>,
    private val clock: WallClock,
    private val scope: CoroutineScope,
    internal val newRef: () -> String = { "connection-${Random.nextLong().toULong().toString(16)}" },
    /** Engine skills — each gets a settings row. */
    public val skills: SkillSource = BuiltInSkills.source,
    /** Version info for the About section. */
    public val about: AboutInfo = AboutInfo(),
    /** Whether an account is signed in. */
    accounts: Flow<Boolean> = flowOf(true),
    /** Whether this platform shows the balance. */
    public val balance: Boolean = true,
    subscription: Boolean = false,
    audit: Boolean = false,
    private val analytics: Analytics = NoOpAnalytics,
) {

    /** The provider slots this platform has a transport for. */
    public val slots: List<ProviderSlot> get() = ProviderSlot.entries.filter { it.kind in providers }

    /** Engine skill ids that get a settings row. */
    internal val modelIds = skills.skills().map { it.id } + "speaker-names" + "sentence-fix"

    /** Settings keys of the default model, every per-skill override and the insight model. */
    internal val keys: List<String> = (listOf("model.default") +
        modelIds.map(ModelSettings::skill) + InsightSettings.MODEL)

    private val _state = MutableStateFlow(SettingsUiState())

    /** The settings screen's state. */
    public val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /** Reference of the secret stored for the open draft, if any. */
    internal var pending: SecretRef? = null

    /** Set once the user picks a section, so the restored one no longer applies. */
    private var chosen: Boolean = false

    init {
        scope.launch {
            // combine over the key flows emits only after every key has emitted once. Its values
            // keep the order of keys, which is what makes the zip line up.
            combine(
                connections.observeConnections(),
                combine(keys.map(settings::observe)) { it.toList() },
            ) { stored, values -> SettingsUiStateBuilder(this@SettingsPresenter).build(stored, values) }
                .collect { next ->
                    _state.update { it.copy(connections = next.connections,
        models = next.models, defaultModel = next.defaultModel, skillModels = next.skillModels) }
                }
        }
        observeEgress(egress)
        scope.launch {
            accounts.collect { signedIn ->
                _state.update { it.copy(hidden = SettingsSection.hidden(signedIn, subscription, audit)) }
            }
        }
        // An unset value means wrap-up is on.
        scope.launch {
            settings.observe("assistant.wrap_up").collect { value ->
                _state.update { it.copy(wrapUp = AssistantSettings.wrapUp(value)) }
            }
        }
        // An unset value means AI speaker naming is off.
        scope.launch {
            settings.observe("names.ai").collect { value ->
                _state.update { it.copy(names = SpeakerNameSettings.enabled(value)) }
            }
        }
        // Resume the section shown last time, unless the user already picked one.
        scope.launch {
            // A saved NOTE_TEMPLATE_GROUP resumes as NOTE_TEMPLATES. An unknown or absent name
            // leaves the current section unchanged.
            val saved = SettingsSection.entries.firstOrNull { it.name == settings.get(SECTION) }
                ?.let { if (it == SettingsSection.NOTE_TEMPLATE_GROUP) SettingsSection.NOTE_TEMPLATES else it }
                ?: return@launch
            // settings.get suspends, so the user may have picked a section in the meantime; that
            // pick wins over the restored one.
            if (!chosen) {
                // The hidden set is checked at update time, so a section whose root is hidden is
                // never restored.
                _state.update { if (saved.root in it.hidden) it else it.copy(section = saved) }
            }
        }
        estimate()
    }

    /** Follows the egress log for the selected filter. */
    private fun observeEgress(log: EgressLog) {
        scope.launch {
            // distinctUntilChanged matters because every egress emission updates _state; without
            // it each update would restart the log observation. flatMapLatest drops the previous
            // filter's stream when the filter changes.
            _state.map { it.egressFilter }
                .distinctUntilChanged()
                .flatMapLatest { kind -> log.observeRecent(kind) }
                .collect { entries ->
                    _state.update { it.copy(egress = entries) }
                }
        }
    }

    /** Which kind of egress the egress section shows (`null` = all). */
    public fun setEgressFilter(kind: EgressKind?) {
        _state.update { it.copy(egressFilter = kind) }
    }

    /**
     * Show a settings section (no-op if the build hides it). The choice resumes next launch.
     */
    public fun select(section: SettingsSection) {
        if (section.root in _state.value.hidden) return
        // This is set before the state update so the restore coroutine in init cannot overwrite
        // this pick.
        chosen = true
        _state.update { it.copy(section = section) }
        scope.launch { settings.set(SECTION, section.name) }
    }

    /** Back out of the current section to its parent (no-op at a top-level page). */
    public fun back() {
        // Going through select keeps the hidden check and persists the parent as the resumed
        // section.
        _state.value.section.parent?.let(::select)
    }

    /** Step [step] rows through the sidebar from the current section's root. */
    public fun move(step: Int) {
        val sidebar = _state.value.sidebar
        // indexOf gives -1 when the root is not in the sidebar, so a step of 1 then selects the
        // first row. Out-of-range targets are ignored by getOrNull.
        sidebar.getOrNull(sidebar.indexOf(_state.value.section.root) + step)?.let(::select)
    }

    /** Start the add flow for [slot]. */
    public fun startAdd(slot: ProviderSlot) {
        // The providers page opens even when the slot is unavailable or already connected.
        select(SettingsSection.PROVIDERS)
        // At most one connection per slot. A slot without a transport gets no draft.
        if (slot !in slots || _state.value.connections.any(slot::holds)) return
        // On-device slots skip the remote form entirely.
        if (slot.kind.onDevice) return connectOnDevice(slot)
        _state.update {
            it.copy(draft = ConnectionDraft(slot))
        }
        estimate()
    }

    /**
     * Connect an on-device slot. A failure is reported as [ErrorKind.UNAVAILABLE] and shown
     * with the engine's own message where it has one.
     */
    private fun connectOnDevice(slot: ProviderSlot) {
        val provider = providers[slot.kind] ?: return
        // The previous error is cleared first; on success message is null, so the error stays
        // cleared.
        _state.update { it.copy(providerError = null) }
        scope.launch {
            val result = runCatching { OnDeviceSetup.connect(provider, connections, settings, clock) }
                .onFailure { if (it is CancellationException) throw it }
            val message = result.exceptionOrNull()?.let { error ->
                (error as? LlmException)?.error?.message ?: EngineStrings.NETWORK
            }
            // Every on-device failure is reported as UNAVAILABLE, whatever its cause.
            result.onFailure { testFailed(ErrorKind.UNAVAILABLE) }
            _state.update { it.copy(providerError = message) }
        }
    }

    /** The user edited the key field — a changed key must be re-tested. */
    public fun setKey(key: String): Unit = edit { it.copy(key = key, models = emptyList(), error = null) }

    /** The user edited the base URL — a changed URL must be re-tested. */
    public fun setBaseUrl(url: String): Unit = edit { it.copy(baseUrl = url, models = emptyList(), error = null) }

    /** Turn the wrap-up on or off. */
    public fun setWrapUp(on: Boolean) {
        // The UI updates before the value is persisted.
        _state.update { it.copy(wrapUp = on) }
        scope.launch { settings.set("assistant.wrap_up", on.toString()) }
    }

    /** Test the draft's connection. */
    public fun test() {
        val draft = _state.value.draft ?: return
        val provider = providers[draft.kind] ?: return
        if (!draft.canTest) return
        // A bad URL is reported before the custom-slot check, and nothing is stored.
        if (!draft.validUrl) {
            testFailed(ErrorKind.INVALID_URL)
            edit { it.copy(error = SettingsStrings.INVALID_URL) }
            return
        }
        // A custom slot needs a URL of its own.
        if (draft.slot.custom && !draft.custom) {
            edit { it.copy(error = SettingsStrings.OFFICIAL_URL) }
            return
        }
        edit { it.copy(testing = true, error = null) }
        scope.launch { runConnectionTest(this@SettingsPresenter, draft, provider) }
    }

    internal fun testFailed(kind: ErrorKind) {
        analytics.track(AnalyticsEvent.AppError(ErrorArea.PROVIDER_TEST, kind))
    }

    /** Save the tested draft with its stored key. */
    public fun accept() {
        val draft = _state.value.draft ?: return
        val ref = pending
        // Saving requires a passed test and no save already running. A non-blank key must already
        // be stored under pending, or the connection would point at no secret.
        if (!draft.tested || draft.saving || (ref == null && draft.key.isNotBlank())) return
        edit { it.copy(saving = true) }
        scope.launch { accept(draft, ref?.value) }
    }

    /**
     * Persists the draft as a new connection. The draft needs at least one model, or models.first()
     * throws.
     */
    private suspend fun accept(draft: ConnectionDraft, ref: String?) {
        val models = draft.models.map { StoredModel(it.id, it.displayName, it.contextTokens) }
        // One timestamp serves both fields: accepting the sheet is the consent to send.
        val now = clock.epochMillis()
        connections.add(
            NewConnection(
                kind = draft.kind.name,
                displayName = draft.name,
                baseUrl = draft.url,
                secretRef = ref.orEmpty(),
                enabledModels = models,
                // Cheapest known model first, then the kind's default, then whatever comes first.
                defaultModel = ModelPrices.cheapest(models.map(StoredModel::id))
                    ?: models.firstOrNull { it.id == draft.kind.defaultModel }?.id
                    ?: models.first().id,
                consentAtEpochMs = now,
                createdAtEpochMs = now,
            ),
        )
        // pending is cleared only after the save, so the saved connection keeps the secret and
        // a later cancel cannot delete it. If add throws, the draft stays open.
        pending = null
        _state.update { it.copy(draft = null) }
    }

    /** The user tapped Cancel. */
    public fun cancelDraft() {
        val ref = pending
        // pending is cleared at once, so a new draft's test allocates a fresh ref rather than
        // reusing the discarded one.
        pending = null
        _state.update { it.copy(draft = null) }
        // A draft that stored a secret but never saved must not leak it.
        if (ref != null) scope.launch { secrets.delete(ref) }
    }

    /** The user picked the model every feature uses unless it overrides. */
    public fun setDefaultModel(connectionId: Long, modelId: String) {
        val choice = ModelChoice(connectionId, modelId)
        // Ignore a pick that is not among the offered models.
        if (_state.value.models.none { it.choice == choice }) return
        scope.launch { settings.set("model.default", choice.value) }
    }

    /**
     * Override one skill's model, or clear the override (`null` = use the default). Persisted
     * immediately.
     */
    public fun setSkillModel(skillId: String, choice: ModelChoice?) {
        if (choice != null && _state.value.models.none { it.choice == choice }) return
        // Writing a null value clears the override, so the skill falls back to the default model.
        scope.launch { settings.set(ModelSettings.skill(skillId), choice?.value) }
    }

    /** Let a model name the speakers. */
    public fun setNames(on: Boolean) {
        // No models, nothing to name with — the switch stays off.
        if (on && _state.value.models.isEmpty()) return
        _state.update { it.copy(names = on) }
        scope.launch { settings.set("names.ai", on.toString()) }
    }

    /** Ask for connection [connectionId] before deleting it. */
    public fun startRemove(connectionId: Long) {
        // An unknown id leaves removing null, so confirmRemove has nothing to do.
        _state.update { it.copy(removing = it.connections.firstOrNull { c -> c.id == connectionId }) }
    }

    /** Remove the pending connection. */
    public fun confirmRemove() {
        val conn = _state.value.removing ?: return
        // The confirmation is cleared before the removal runs, so a second confirm does nothing.
        _state.update { it.copy(removing = null) }
        scope.launch { confirmRemove(conn) }
    }

    private suspend fun confirmRemove(connection: StoredConnection) {
        // A blank ref means no secret was stored, so there is nothing to delete.
        if (connection.secretRef.isNotBlank()) {
            secrets.delete(SecretRef(connection.secretRef))
        }
        // Clears every model choice pointing at this connection, so no setting keeps a removed id.
        for (key in keys) {
            val choice = ModelChoice.parse(settings.get(key))
            if (choice != null && choice.connectionId == connection.id) settings.set(key, null)
        }
        connections.remove(connection.id)
        OnDeviceSetup.removed(connection, settings)
        // No consented connection left → turn Names AI off.
        if (connections.connections().none { it.consentAtEpochMs != null }) {
            settings.set("names.ai", "false")
        }
    }

    /** Keep the pending connection. */
    public fun cancelRemove() {
        _state.update { it.copy(removing = null) }
    }

    /** The unsaved connection a draft's test talks to. */
    internal fun probe(draft: ConnectionDraft, ref: SecretRef?): ProviderConnection = ProviderConnection(
        id = 0,
        kind = draft.kind,
        displayName = draft.name,
        baseUrl = draft.url,
        credential = if (ref != null) Credential.ApiKey(ref) else Credential.None,
    )

    private fun estimate() {
        scope.launch {
            // With no speech rate known, tokensPerHour stays null.
            val rate = meetings.speechRate()
            _state.update { it.copy(hourTokens = rate?.let(::hourTokens)) }
        }
    }

    /** Apply [change] to the draft. */
    internal fun edit(change: (ConnectionDraft) -> ConnectionDraft) {
        // This is a no-op without a draft, so a test result arriving after Cancel or a save is
        // dropped.
        val draft = _state.value.draft ?: return
        _state.update { it.copy(draft = change(draft)) }
    }

    public companion object {
        /** Where the screen remembers which section was shown. */
        public const val SECTION: String = "settings.section"

        /** The error class reported for a failed provider test. */
        public fun testError(error: Throwable): ErrorKind = when ((error as? LlmException)?.error) {
            is LlmError.InvalidKey -> ErrorKind.INVALID_KEY

            is LlmError.Network -> ErrorKind.UNREACHABLE

            is LlmError.RateLimited,
            is LlmError.Temporary,
            is LlmError.Rejected,
            is LlmError.Truncated,
            null,
            -> ErrorKind.UNEXPECTED
        }
    }
}
