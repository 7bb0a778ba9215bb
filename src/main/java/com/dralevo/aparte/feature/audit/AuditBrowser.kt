package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AiCall
import com.dralevo.aparte.core.audit.AiTrigger
import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditEntry
import com.dralevo.aparte.core.audit.AuditHidden
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.audit.AuditStore
import com.dralevo.aparte.core.audit.HttpCall
import com.dralevo.aparte.core.audit.PromptSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The in-app audit browser. All of its state is one [StateFlow]; navigation
 * keeps a back and forward history of places.
 */
class AuditBrowser(
    private val queue: AuditQueue,
    private val scope: CoroutineScope,
    private val now: () -> Long,
    // Source of the prompt catalogue shown by the browser.
    private val prompts: PromptSource = PromptSource.NONE,
) {
    private val _state = MutableStateFlow(AuditBrowserState())
    val state: StateFlow<AuditBrowserState> = _state.asStateFlow()

    private var watching: Job? = null

    private val behind = ArrayDeque<AuditPlace>()
    private val ahead = ArrayDeque<AuditPlace>()

    /** Start watching the store. Idempotent. */
    fun start() {
        if (watching != null) return
        watching =
            scope.launch {
                // flatMapLatest follows whichever store the queue holds and emits nothing while it
                // is null; onStart fires once before any change, so the browser loads at once.
                // collectLatest cancels a running reload when a newer change arrives.
                queue.store.flatMapLatest { store -> store?.changes()?.onStart { emit(Unit) } ?: emptyFlow() }
                    .collectLatest { reload() }
            }
    }

    fun stop() {
        watching?.cancel()
        watching = null
    }

    fun back() {
        val previous = behind.removeLastOrNull() ?: return
        // The current place becomes the forward target; canBack then reflects what remains
        // behind.
        ahead.addLast(_state.value.place)
        _state.update { it.at(previous).copy(canBack = behind.isNotEmpty(), canForward = true) }
    }

    fun forward() {
        val next = ahead.removeLastOrNull() ?: return
        behind.addLast(_state.value.place)
        _state.update { it.at(next).copy(canBack = true, canForward = ahead.isNotEmpty()) }
    }

    /** Visit [after] as one place, recording where we were — unless it is the same screen. */
    private fun travel(
        from: AuditPlace,
        after: (AuditBrowserState) -> AuditBrowserState,
    ) {
        _state.update(after)
        moved(from)
    }

    private fun moved(from: AuditPlace) {
        // Staying on the same screen records nothing and keeps the forward history.
        if (_state.value.place.sameScreen(from)) return
        behind.addLast(from)
        // Oldest places are dropped first, keeping at most HISTORY entries.
        while (behind.size > HISTORY) behind.removeFirst()
        // A new visit discards any forward history, as in a web browser.
        ahead.clear()
        _state.update { it.copy(canBack = true, canForward = false) }
    }

    fun select(section: AuditSection) {
        val from = _state.value.place
        travel(from) { it.copy(section = section, category = null, selected = null, detail = null, httpDetail = null) }
    }

    fun showCategory(category: AuditCategory) {
        // AI and network findings have their own sections; other categories filter the ALL list.
        when (category) {
            AuditCategory.AI -> select(AuditSection.AI)
            AuditCategory.NETWORK -> select(AuditSection.NETWORK)
            else ->
                travel(_state.value.place) {
                    it.copy(section = AuditSection.ALL, category = category, selected = null, detail = null, httpDetail = null)
                }
        }
    }

    fun openChat() {
        _state.update { s ->
            s.copy(
                section = if (s.section == AuditSection.OVERVIEW) AuditSection.AI else s.section,
                chat = true,
            )
        }
    }

    fun closeChat() = _state.update { it.copy(chat = false) }

    fun toggleChat() = if (_state.value.chat) closeChat() else openChat()

    /** Filters are not places, so changing one is not recorded in the history. */
    fun setActivity(filter: ActivityFilter) = _state.update { it.copy(activity = filter) }

    fun setNetwork(filter: NetworkFilter) = _state.update { it.copy(network = filter) }

    fun setPromptFilter(filter: PromptFilter) = _state.update { it.copy(promptFilter = filter) }

    fun showSends(prompt: String) {
        val from = _state.value.place
        travel(from) {
            it.copy(
                section = AuditSection.AI, trigger = null, query = prompt,
                selected = null, detail = null, httpDetail = null, source = null,
            )
        }
    }

    fun setDays(days: Int) {
        _state.update { it.copy(days = days) }
        // Unlike the other filters, the day range changes what is loaded, so it triggers a reload.
        scope.launch { reload() }
    }

    fun setTrigger(trigger: AiTrigger?) = _state.update { it.copy(trigger = trigger) }

    fun setQuery(query: String) = _state.update { it.copy(query = query) }

    fun setCategory(category: AuditCategory?) = _state.update { it.copy(category = category) }

    fun setTab(tab: AiTab) = _state.update { it.copy(tab = tab) }

    fun focus(source: String?) {
        travel(_state.value.place) {
            // Focused results are cleared at once and filled when the lookup completes.
            it.copy(section = AuditSection.AI, selected = null, detail = null, httpDetail = null, source = source, seen = emptyList())
        }
        if (source == null) return
        val store = queue.store.value ?: return
        scope.launch {
            val seen =
                runCatching { store.seen(source) }
                    .getOrDefault(emptyList())
                    .sortedByDescending { it.reportedTotalTokens ?: 0 }
            _state.update { s ->
                if (s.source == source) s.copy(seen = seen) else s
            }
        }
    }

    fun openPrompt(id: String) {
        _state.update { it.copy(prompt = id) }
    }

    fun showPrompt(id: String?) {
        // A null id keeps the prompt already chosen.
        travel(_state.value.place) { it.copy(section = AuditSection.PROMPTS, prompt = id ?: it.prompt) }
    }

    fun open(id: Long) {
        val store = queue.store.value ?: return
        scope.launch { openEntry(store, id) }
    }

    /** Open whatever the row is: AI and network calls into their detail, anything else raw. */
    private suspend fun openEntry(store: AuditStore, id: Long) {
        // An unknown id is ignored, and unlike citeEntry the current tab and filters are kept.
        val entry = store.entry(id) ?: return
        when (entry.category) {
            AuditCategory.AI -> openAi(store, id)
            AuditCategory.NETWORK -> openHttp(store, id)
            else -> _state.update { it.copy(selected = id, detail = null, httpDetail = null) }
        }
    }

    /** Visit a finding by id. Unlike [open], it records a return point. */
    fun cite(id: Long) {
        val store = queue.store.value ?: return
        val from = _state.value.place
        scope.launch { citeEntry(store, id, from) }
    }

    /** Land on the tab the reference names, then open that record. */
    private suspend fun citeEntry(store: AuditStore, id: Long, from: AuditPlace) {
        // An unknown id returns here, so tabs, filters and the back position stay untouched.
        val entry = store.entry(id) ?: return
        val section =
            when (entry.category) {
                AuditCategory.AI -> AuditSection.AI
                AuditCategory.NETWORK -> AuditSection.NETWORK
                else -> AuditSection.ALL
            }
        // Switch tabs and clear every filter so the cited record is not hidden.
        _state.update {
            it.copy(
                section = section,
                trigger = null,
                query = "",
                category = null,
                source = null,
                activity = ActivityFilter.ALL,
                network = NetworkFilter.ALL,
            )
        }
        // The record opens only after the tab and filter reset, so its detail lands on the cleared
        // view. The place is taken before loading and the history is recorded only after the
        // record is shown, so opening the same screen again adds no entry.
        openEntry(store, id)
        moved(from)
    }

    fun showHttp(id: Long) {
        val store = queue.store.value ?: return
        // History is recorded on entering the network section; the detail is filled in later,
        // after the bodies are read.
        travel(_state.value.place) {
            it.copy(section = AuditSection.NETWORK)
        }
        scope.launch { openHttp(store, id) }
    }

    fun openAi(id: Long) {
        val store = queue.store.value ?: return
        val from = _state.value.place
        scope.launch {
            openAi(store, id)
            moved(from)
        }
    }

    /**
     * Load a call with its part bodies, related trace entries and network
     * calls into the open view, without recording history.
     */
    private suspend fun openAi(store: AuditStore, id: Long) {
        val call = store.ai(id) ?: return
        // Each distinct blob is read once even when several parts share it.
        val parts = call.parts.mapNotNull { it.blob }.distinct()
                .mapNotNull { blob -> store.body(blob)?.let { blob to it } }.toMap()
        val related = call.entry.trace?.let { store.trace(it) }.orEmpty()
            .filter { it.id != id }
        val http =
            related.filter { it.category == AuditCategory.NETWORK }
                .mapNotNull { store.http(it.id) }
        while (true) {
            val current = _state.value
            val response = store.body(call.responseBlob)
            val opened =
                current.copy(
                    section = if (current.section == AuditSection.ALL) AuditSection.ALL else AuditSection.AI,
                    selected = id,
                    detail = PartView(call, parts, response, related, http),
                    httpDetail = null,
                    // Coming from the network list, start on the instructions tab.
                    tab = if (current.section == AuditSection.NETWORK) AiTab.INSTRUCTIONS else current.tab,
                )
            // The body read and the copy are redone whenever the state changed meanwhile, so the
            // section and tab are chosen from the latest state and concurrent updates such as
            // filter changes are not lost.
            if (_state.compareAndSet(current, opened)) return
        }
    }

    private suspend fun openHttp(store: AuditStore, id: Long) {
        val call = store.http(id) ?: return
        while (true) {
            val current = _state.value
            val request = store.body(call.requestBlob)
            val response = store.body(call.responseBlob)
            val opened = current.copy(selected = id, detail = null, httpDetail = HttpDetail(call, request, response))
            if (_state.compareAndSet(current, opened)) return
        }
    }

    suspend fun reload() {
        val store = queue.store.value ?: return
        val at = now()
        // Int times Long is computed as Long, so large day counts do not overflow; seven days
        // reaches back 604,800,000 ms.
        val since = at - _state.value.days * 86_400_000L
        // Each store query fails independently to an empty result, so one failing query leaves the
        // rest of the view loaded.
        val ai = runCatching { store.aiSince(since) }.getOrDefault(emptyList<AiCall>())
        val entries =
            runCatching { store.entries(since, limit = ENTRIES) }
                .getOrDefault(emptyList<AuditEntry>())
                .filterNot(AuditHidden::hidden)
        val gathered = runCatching { store.httpSince(since) }.getOrDefault(emptyList<HttpCall>())
        val http = gathered.filterNot(AuditHidden::hidden)
        val counts =
            runCatching { store.counts(since) }
                .getOrDefault(emptyMap<AuditCategory, Long>())
        // Counts are adjusted by the number of network calls filtered out as hidden.
        val adjusted = AuditHidden.counts(counts, gathered.size - http.size)
        val floors = runCatching { prompts.prompts() }.getOrElse { emptyList() }
        // A cancelled reload leaves the state as it was.
        currentCoroutineContext().ensureActive()
        _state.update {
            it.copy(
                calls = ai, entries = entries, http = http, overview = overview(ai, adjusted, http, entries),
                prompts = floors, loading = false, now = at,
            )
        }
    }

    companion object {
        /** Most log entries loaded per reload. */
        const val ENTRIES = 1_000L

        /** Aggregates the loaded calls, counts and network activity into the overview. */
        fun overview(
            calls: List<AiCall>,
            counts: Map<AuditCategory, Long>,
            http: List<HttpCall> = emptyList(),
            entries: List<AuditEntry> = emptyList(),
        ): AuditOverview {
            // A call with two redactions of one name contributes that name twice, so kept counts
            // every redaction rather than every call.
            val redactions = calls.flatMap { call -> call.redactions.flatMap { (name, n) -> List(n) { name } } }
            return AuditOverview(
                sends = calls.size,
                automatic = calls.count { it.trigger == AiTrigger.AUTOMATIC },
                hidden = redactions.size,
                neutralized = calls.sumOf { it.injections.values.sum() },
                connections = counts[AuditCategory.NETWORK] ?: 0L,
                costMicros = calls.sumOf { it.costMicros ?: 0L },
                byFunction = rank(calls.map { AuditStrings.function(it.function) }),
                byModel = rank(calls.map { it.model }),
                // Automatic calls, named by their setting or else their function.
                bySetting = rank(calls.filter { it.trigger == AiTrigger.AUTOMATIC }.map { it.setting ?: it.function }),
                hiddenByKind = rank(redactions),
                // The sources a call carried, as AuditStore.seen finds them: its own and its parts' origins.
                mostSent = rank(calls.flatMap { (it.parts.flatMap { p -> AuditStore.originsOf(AuditStore.packOrigins(p.origin)) } + listOfNotNull(it.entry.source)).distinct() }).take(MOST),
                categories = counts,
                // Input tokens include cache reads.
                inputTokens = calls.sumOf { (it.inputTokens ?: 0L) + (it.cacheReadTokens ?: 0L) },
                outputTokens = calls.sumOf { it.outputTokens ?: 0L },
                cachedTokens = calls.sumOf { it.cacheReadTokens ?: 0L },
                hiddenSends = calls.count { it.redactions.isNotEmpty() },
                hosts = http.map { it.host }.distinct().size,
                failures = http.count { it.error != null },
                blocked = entries.count { it.category == AuditCategory.NETWORK && it.action == "blocked" },
            )
        }

        private fun rank(values: List<String>): List<Ranked> =
            values.groupingBy { it }.eachCount()
                .map { (label, count) -> Ranked(label, count) }
                .sortedWith(compareByDescending<Ranked> { it.count }.thenBy { it.label })

        // Most places kept in the back history.
        const val HISTORY = 50

        // Most sources listed in the overview.
        private const val MOST = 8
    }
}
