/*
 * Merges account, calendar, enabled-flag, sync-status, stored-setting and event streams into one
 * published CalendarUiState. Each collector and each public action updates either the Controls
 * snapshot (user choices) or the Data snapshot (streamed values), then calls publish, which
 * rebuilds the whole state through render. A repeating tick refreshes minute, and observe turns
 * minute into an agenda window so the store is re-queried only when that window changes. Choices
 * for view, day mode, colors, panel and hidden calendars are written to SettingsStore, and the
 * follow collectors read them back into Controls.
 */
package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.Account
import com.dralevo.aparte.core.accounts.AccountCalendar
import com.dralevo.aparte.core.accounts.AccountRepository
import com.dralevo.aparte.core.calendar.AgendaEvent
import com.dralevo.aparte.core.calendar.CalendarStore
import com.dralevo.aparte.core.calendar.CalendarSyncStatus
import com.dralevo.aparte.core.common.SystemWallClock
import com.dralevo.aparte.core.common.WallClock
import com.dralevo.aparte.core.storage.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Drives the calendar: owns its [Controls] plus the live account/calendar/event slices, merges
 * them into one [CalendarUiState] and publishes it.
 */
class CalendarPresenter(
    private val store: CalendarStore,
    accounts: AccountRepository,
    private val settings: SettingsStore,
    private val scope: CoroutineScope,
    private val clock: WallClock = SystemWallClock,
    private val zone: () -> TimeZone = { TimeZone.currentSystemDefault() },
    status: Flow<CalendarSyncStatus> = flowOf(CalendarSyncStatus()),
    private val open: (String) -> Unit = {},
    private val firstDay: () -> DayOfWeek = { DayOfWeek.MONDAY },
    /** Interval of the clock tick that refreshes [minute]. */
    private val tickMs: Long = TICK_MS,
    enabled: Flow<Boolean> = flowOf(true),
) {

    // User choices; a null anchor means "follow today", resolved afresh on every render.
    private var controls = Controls()
    // Latest value from each injected stream, replaced slice by slice as the collectors fire.
    private var data = Data()

    /**
     * Epoch millis of the last tick; the one source of "now" for the agenda window and
     * [CalendarUiState.now].
     */
    private val minute = MutableStateFlow(clock.epochMillis())

    // Declared after controls, data and minute because render reads all three while this
    // initialiser runs.
    private val _state = MutableStateFlow(render())

    val state: StateFlow<CalendarUiState> = _state.asStateFlow()

    init {
        scope.launch {
            // Publishes on every emission, so the state follows the account list as it changes.
            accounts.observeAccounts().collect { list ->
                data = data.copy(accounts = list)
                // A filter naming an account that is no longer published is cleared.
                val only = controls.only
                // For example, with only = "a" and a new list whose uids are just "b", the filter
                // becomes null before publishing.
                if (only != null && list.none { it.uid == only }) controls = controls.copy(only = null)
                publish()
            }
        }
        scope.launch {
            accounts.observeCalendars().collect { list ->
                data = data.copy(calendars = list)
                publish()
            }
        }
        scope.launch {
            enabled.collect {
                data = data.copy(enabled = it)
                // Turning the feature off drops the account filter.
                if (!it) controls = controls.copy(only = null)
                publish()
            }
        }
        // Only the status slice changes; render reads offline and lastPassAt from it.
        scope.launch { status.collect { data = data.copy(status = it); publish() } }

        // Stored settings feed back into the controls.
        follow(VIEW) { controls = controls.copy(view = CalendarView.of(it)) }
        // Each follow call starts its own collector, so these keys update independently and in any
        // order.
        follow(DAY_MODE) { controls = controls.copy(dayMode = DayMode.of(it)) }
        follow(COLORS) { controls = controls.copy(colors = ColorSource.of(it)) }
        // Any value other than OFF opens the panel, including an absent setting, so the default is
        // open.
        follow(PANEL) { controls = controls.copy(panel = it != OFF) }
        // The same literal key is written by toggleCalendar; both must use identical text.
        follow("calendar.hidden") { controls = controls.copy(hidden = CalendarVisibility.parse(it)) }

        // Runs until scope is cancelled, re-subscribing to the store as the window moves.
        scope.launch { observe() }
        // Advances the clock every [tickMs] so time-dependent state stays current.
        scope.launch {
            // The loop stops once the scope is cancelled, because delay then throws and isActive
            // turns false.
            while (isActive) {
                delay(tickMs)
                minute.value = clock.epochMillis()
                // A publish happens even when nothing else changed, so now and today advance in
                // the state.
                publish()
            }
        }
    }

    // apply runs before publish, so the published state already carries the new setting; apply
    // receives the stored value, which may be null.
    private fun follow(key: String, apply: (String?) -> Unit) {
        scope.launch {
            settings.observe(key).collect {
                apply(it)
                publish()
            }
        }
    }

    /** Re-queries the store only when the window start changes. */
    private suspend fun observe() {
        // minute changes every tick, but distinctUntilChanged only passes a new window, and
        // flatMapLatest then cancels the previous store query and starts one for the new range.
        minute
            .map { CalendarModel.window(it, zone()) }
            .distinctUntilChanged()
            .flatMapLatest { window -> store.observe(window.startMs, window.endMs) }
            .collect { events ->
                data = data.copy(events = events)
                publish()
            }
    }

    // Rebuilds the full state on each call; there is no partial update.
    private fun publish() {
        _state.value = render()
    }

    /**
     * Everything that depends on *now* comes from [minute]; everything else from [controls],
     * [data], [zone] and [firstDay].
     */
    private fun render(): CalendarUiState {
        // Each render takes a single reading of minute, zone and firstDay, so every derived value
        // below agrees on one instant.
        val now = minute.value
        val zone = zone()
        val firstDay = firstDay()
        val window = CalendarModel.window(now, zone)
        val today = CalendarModel.date(now, zone)

        // Clamping keeps the period inside the window; for example, an anchor before the window
        // start is moved up to the window.
        val anchor = window.clamp(controls.anchor ?: today)
        val period = CalendarModel.period(controls.view, anchor, zone, firstDay, window)
        val accounts = CalendarModel.accounts(data.accounts, data.calendars)
        val uids = accounts.map { it.uid }.toSet()

        // Computed before the period filter, so conflicts cover the whole window.
        val everything = CalendarModel.items(data.events, controls.hidden, controls.only, uids)
        // Only items overlapping the current period are shown.
        val items = everything.filter { it.overlaps(period.startMs, period.endMs) }
        // Detected on the window-wide list; the state carries both this list and the subset inside
        // the period.
        val conflicts = CalendarModel.conflicts(everything)
        // Resolved against the whole window, not only the shown period.
        val selected = controls.selected?.let { key -> everything.firstOrNull { it.key == key } }

        // open is true only while data is usable, so disabling the feature or losing every account
        // closes the view without changing controls.open.
        return CalendarUiState(
            available = data.usable,
            open = controls.open && data.usable,
            view = controls.view,
            dayMode = controls.dayMode,
            colors = controls.colors,
            panel = controls.panel,
            now = now,
            zone = zone,
            today = today,
            window = window,
            period = period,
            accounts = accounts,
            items = items,
            conflicts = CalendarModel.inPeriod(conflicts, period.startMs, period.endMs),
            allConflicts = conflicts,
            busy = CalendarModel.busy(items, period.startMs, period.endMs),
            hidden = controls.hidden,
            only = controls.only,
            selected = selected,
            canBack = CalendarModel.canStep(controls.view, anchor, -1, zone, firstDay, window),
            canForward = CalendarModel.canStep(controls.view, anchor, 1, zone, firstDay, window),
            offline = data.status.offline,
            lastPassAt = data.status.lastPassAt,
        )
    }

    // Every control change passes through here, so each public action publishes at least once.
    private fun change(update: (Controls) -> Controls) {
        controls = update(controls)
        publish()
    }

    fun open() {
        // Ignored while the feature is disabled or no account exists.
        if (!data.usable) return
        change { it.copy(open = true) }
    }

    fun close() {
        // Closing also drops the account filter and the selection.
        change { it.copy(open = false, only = null, selected = null) }
    }

    fun toggle() {
        // Reads the published flag, which already includes the usable check.
        if (_state.value.open) close() else open()
    }

    fun show(event: AgendaEvent) {
        if (!data.usable) return
        // The event's start date in the current zone becomes the anchor, so its period is shown.
        val day = CalendarModel.date(event.event.startsAt, zone())
        change { it.copy(open = true, anchor = day, selected = event.key) }
        setPanel(true)
    }

    fun setView(view: CalendarView) {
        change { it.copy(view = view) }
        // The default WEEK is stored as absence; any other view stores its id.
        scope.launch { settings.set(VIEW, if (view != CalendarView.WEEK) view.id else null) }
    }

    fun openDay(date: LocalDate) {
        change { it.copy(anchor = date) }
        // The anchor is set first, then the view changes, so two publishes happen.
        setView(CalendarView.DAY)
    }

    fun today() {
        // A null anchor makes render use today's date.
        change { it.copy(anchor = null) }
    }

    fun previous() {
        move(-1)
    }

    fun next() {
        move(1)
    }

    private fun move(delta: Int) {
        val state = _state.value
        // Uses the published canBack or canForward, so a step past the window is refused.
        if (delta < 0 && !state.canBack || delta > 0 && !state.canForward) return
        // Steps from the clamped period anchor, not from controls.anchor, which may lie outside
        // the window.
        change { it.copy(anchor = CalendarModel.step(state.view, state.period.anchor, delta)) }
    }

    fun setDayMode(mode: DayMode) {
        change { it.copy(dayMode = mode) }
        // The ACCOUNTS default is stored as absence.
        scope.launch { settings.set(DAY_MODE, if (mode != DayMode.ACCOUNTS) mode.id else null) }
    }

    fun setColors(colors: ColorSource) {
        change { it.copy(colors = colors) }
        // The CALENDAR default is stored as absence.
        scope.launch { settings.set(COLORS, if (colors != ColorSource.CALENDAR) colors.id else null) }
    }

    fun togglePanel() {
        setPanel(!controls.panel)
    }

    private fun setPanel(open: Boolean) {
        change { it.copy(panel = open) }
        // An open panel removes the key and a closed one stores OFF.
        scope.launch { settings.set(PANEL, if (open) null else OFF) }
    }

    fun toggleCalendar(accountUid: String, remoteId: String) {
        val id = CalendarVisibility.id(accountUid, remoteId)
        // Flips membership: an id already in the set is removed, otherwise it is added.
        val hidden = if (id in controls.hidden) controls.hidden - id else controls.hidden + id
        change { it.copy(hidden = hidden) }
        scope.launch { settings.set("calendar.hidden", CalendarVisibility.encode(hidden)) }
    }

    fun only(accountUid: String) {
        // Calling twice with the same uid clears the filter.
        change { it.copy(only = if (it.only == accountUid) null else accountUid) }
    }

    fun select(key: String) {
        change { it.copy(selected = key) }
        // Checked after the selection change; the panel is opened only if it was closed.
        if (!controls.panel) setPanel(true)
    }

    fun select(conflict: CalendarConflict) {
        val day = CalendarModel.date(conflict.start, zone())
        // Moves to the day the conflict starts, then selects its first event.
        change { it.copy(anchor = day) }
        select(conflict.first.key)
    }

    fun back() {
        // Clears only the selection; open state and filters stay.
        change { it.copy(selected = null) }
    }

    // The default argument is read from controls when the call is made.
    fun openMeeting(key: String? = controls.selected) {
        item(key)?.event?.event?.meetingUrl?.let { open.invoke(it) }
    }

    fun openInCalendar(key: String? = controls.selected) {
        item(key)?.event?.event?.webLink?.let { open.invoke(it) }
    }

    /** The shown item with [key], else the selected one if it has that key. */
    private fun item(key: String?): CalendarItem? {
        // Looks in the published state, so the key must match a shown item or the resolved
        // selection.
        val state = _state.value
        if (key == null) return null
        return state.items.firstOrNull { it.key == key }
            ?: state.selected?.takeIf { it.key == key }
    }

    fun refresh() {
        // Forces a tick now without waiting for the next delay; observe re-queries only if the
        // window changed.
        minute.value = clock.epochMillis()
        publish()
    }

    companion object {
        const val VIEW = "calendar.view"
        const val DAY_MODE = "calendar.day_mode"
        const val COLORS = "calendar.colors"
        const val PANEL = "calendar.panel"

        /** Stored for a closed panel; the open default is stored as absence. */
        private const val OFF = "0"

        /**
         * One-minute tick.
         */
        private const val TICK_MS = 60_000L
    }

    /** UI-only state, kept apart from the data slices. */
    private data class Controls(
        val open: Boolean = false,
        val view: CalendarView = CalendarView.WEEK,
        val anchor: LocalDate? = null,
        val dayMode: DayMode = DayMode.ACCOUNTS,
        val colors: ColorSource = ColorSource.CALENDAR,
        val panel: Boolean = true,
        val hidden: Set<String> = emptySet(),
        val only: String? = null,
        val selected: String? = null,
    )

    // Values received from the injected streams, replaced one field at a time by the collectors.
    private data class Data(
        val events: List<AgendaEvent> = emptyList(),
        val accounts: List<Account> = emptyList(),
        val calendars: List<AccountCalendar> = emptyList(),
        val status: CalendarSyncStatus = CalendarSyncStatus(),
        val enabled: Boolean = true,
    ) {
        /** Enabled and with at least one account. */
        val usable: Boolean
            get() = enabled && accounts.isNotEmpty()
    }
}
