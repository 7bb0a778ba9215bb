/*
 * Keeps the live insights settings page in step with storage: on construction it launches a
 * coroutine that combines the stored connections with the mode, model, interval and limit settings
 * and rebuilds the page state each time any of them emits. The setters only write the string form
 * of a value to the settings store; the page changes when that write comes back through the
 * observed flows. The speech rate is filled separately, only when refresh runs, and stays null
 * before that or after a failed read. All work runs in the supplied scope, so cancelling it ends
 * the observation.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.InsightMode
import com.dralevo.aparte.ai.skills.InsightSettings
import com.dralevo.aparte.ai.skills.ModelChoice
import com.dralevo.aparte.ai.skills.ModelSettings
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.MeetingSearch
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The live insights page: mode, model, interval and limit as [InsightSettings] stores them, and the
 * speech rate its hourly token estimate is worked out from, read again on [refresh].
 */
class InsightsPresenter(
    private val connections: ConnectionRepository,
    private val settings: SettingsStore,
    private val meetings: MeetingSearch,
    private val scope: CoroutineScope,
) {
    /**
     * Both the settings flow and refresh write here through copy, so each keeps the fields the
     * other set.
     */
    private val _state = MutableStateFlow(InsightsSettingsState())
    val state: StateFlow<InsightsSettingsState> = _state.asStateFlow()

    init {
        scope.launch {
            // combine emits nothing until each of the five flows has emitted once, so the default
            // state shows until then; the empty collect only keeps the flow running, since the
            // transform does the work.
            combine(
                connections.observeConnections(),
                settings.observe(InsightSettings.MODE),
                settings.observe(InsightSettings.MODEL),
                settings.observe(InsightSettings.INTERVAL),
                settings.observe(InsightSettings.LIMIT),
            ) { stored, mode, model, interval, limit ->
                val options = ModelSettings.options(stored)
                // A stored model that is no longer offered reads as the default.
                val choice = ModelChoice.parse(model)?.takeIf { c -> options.any { it.choice == c } }
                // interval and limit are passed through InsightSettings, so stored strings that
                // are missing or malformed are left to it to turn into values.
                _state.update {
                    it.copy(
                        models = options,
                        mode = InsightSettings.mode(mode),
                        model = choice,
                        intervalS = InsightSettings.interval(interval),
                        limit = InsightSettings.limit(limit),
                    )
                }
            }.collect {}
        }
    }

    /** Re-reads the speech rate the estimate is based on. */
    fun refresh() {
        scope.launch {
            // runCatching turns a failed read into null, which also clears any rate read before.
            val rate = runCatching { meetings.speechRate() }.getOrNull()
            _state.update { it.copy(rate = rate) }
        }
    }

    fun setMode(mode: InsightMode) {
        // The mode is stored by its enum name.
        scope.launch { settings.set(InsightSettings.MODE, mode.name) }
    }

    /** `null` = the default model. */
    fun setModel(choice: ModelChoice?) {
        // Writing null stores the choice of the default model.
        scope.launch { settings.set(InsightSettings.MODEL, choice?.value) }
    }

    fun setInterval(seconds: Int) {
        // The interval and the limit are stored as decimal strings and read back through
        // InsightSettings.
        scope.launch { settings.set(InsightSettings.INTERVAL, seconds.toString()) }
    }

    fun setLimit(limit: Int) {
        scope.launch { settings.set(InsightSettings.LIMIT, limit.toString()) }
    }
}
