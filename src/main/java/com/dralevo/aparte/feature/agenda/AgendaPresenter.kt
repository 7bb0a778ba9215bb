package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.AccountRepository
import com.dralevo.aparte.core.calendar.CalendarStore
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone

/**
 * Drives the sidebar agenda: today's events from the local store, split into "Now" and
 * "Today", with the calendars hidden in the calendar screen left out.
 *
 * The group shows while the calendar feature is on and at least one account is linked.
 */
class AgendaPresenter(
    internal val store: CalendarStore,
    repository: AccountRepository,
    settings: SettingsStore,
    ui: CoroutineScope,
    private val clock: WallClock = SystemWallClock,
    internal val zone: () -> TimeZone = { TimeZone.currentSystemDefault() },
    enabled: Flow<Boolean> = flowOf(true),
    /** Interval of the clock tick that moves rows from "Today" to "Now" and out. */
    private val tickMs: Long = TICK_MS,
) {
    private val _state = MutableStateFlow(AgendaUiState(now = clock.epochMillis()))
    val state: StateFlow<AgendaUiState> = _state.asStateFlow()

    private val minute = MutableStateFlow(clock.epochMillis())

    init {
        ui.launch {
            combine(enabled, repository.observeAccounts()) { on, accounts -> on && accounts.isNotEmpty() }
                .collect { visible -> _state.update { it.copy(visible = visible) } }
        }
        ui.launch {
            val days = DaysTransform(this@AgendaPresenter)
            NowToDaysFlow(minute, this@AgendaPresenter)
                .distinctUntilChanged()
                .transformLatest { with(days) { invoke(it) } }
                .combine(minute) { pair, now -> WithNow.withNow(pair, now) }
                .combine(settings.observe(CalendarVisibility.HIDDEN).map(CalendarVisibility::parse)) { triple, hidden ->
                    RowsFromEvents.rows(triple, hidden)
                }
                .collect { (rows, now) -> _state.update { it.copy(rows = rows, now = now) } }
        }
        ui.launch {
            while (isActive) {
                delay(tickMs)
                minute.value = clock.epochMillis()
            }
        }
    }

    /** Collapses or expands the group. */
    fun toggle() {
        _state.update { it.copy(collapsed = !it.collapsed) }
    }

    /** Shows every row instead of the first [AgendaUiState.PREVIEW_COUNT]. */
    fun showMore() {
        _state.update { it.copy(expanded = true) }
    }

    private companion object {
        const val TICK_MS = 60_000L
    }
}
