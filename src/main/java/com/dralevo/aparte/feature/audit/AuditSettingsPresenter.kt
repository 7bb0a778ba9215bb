package com.dralevo.aparte.feature.audit

import com.dralevo.aparte.core.audit.AuditCategory
import com.dralevo.aparte.core.audit.AuditDestinations
import com.dralevo.aparte.core.audit.AuditHidden
import com.dralevo.aparte.core.audit.AuditQueue
import com.dralevo.aparte.core.audit.AuditSettings
import com.dralevo.aparte.core.audit.AuditUsage
import com.dralevo.aparte.core.audit.ContentLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder for the audit settings screen: one [StateFlow] the screen collects, plus intents.
 * Settings changes are applied through [AuditQueue.update].
 */
class AuditSettingsPresenter(
    private val queue: AuditQueue,
    private val scope: CoroutineScope,
    /** Called each time the screen opens. */
    private val onOpen: () -> Unit = {},
    private val exporter: AuditExporter = AuditExporter.None,
    /** Clock for the stats window and the "last checked" stamp; without it stats are not loaded. */
    private val now: (() -> Long)? = null,
) {
    /** Signals that the screen was opened. */
    fun open() = onOpen()

    /**
     * Live queue usage, refreshed on every store change; empty while no store is open.
     */
    private val usage: Flow<AuditUsage> = queue.store.flatMapLatest { store ->
        store?.changes()
            ?.onStart { emit(Unit) }
            ?.map { store.usage(queue.settings.value.limitBytes) }
            ?: emptyFlow()
    }

    // Screen-only state that is never written to the settings.
    private data class Local(
        val integrity: IntegrityView = IntegrityView.NotChecked,
        val erasing: Boolean = false,
        val export: ExportView = ExportView(),
        val stats: AuditOverview? = null,
        val checkedAt: Long? = null,
    )

    private val local = MutableStateFlow(Local())

    // The usage placeholder's limit never shows, because the settings' limitBytes replaces it on
    // every emission. Destinations are rebuilt on each emission, and a failing hosts() lists none.
    val state: StateFlow<AuditSettingsState> = combine(
        queue.settings,
        // Placeholder usage until the store reports its own.
        usage.onStart { emit(AuditUsage(0L, 0L, 1_073_741_824L)) },
        queue.store,
        local,
    ) { settings, usage, store, local ->
        AuditSettingsState(
            settings = settings,
            usage = usage.copy(limitBytes = settings.limitBytes),
            integrity = local.integrity,
            erasing = local.erasing,
            available = store != null,
            export = local.export,
            destinations = AuditDestinations.list(runCatching { queue.hosts() }.getOrDefault(emptySet())),
            stats = local.stats,
            checkedAt = local.checkedAt,
        )
    }.stateIn(scope, SharingStarted.Eagerly, AuditSettingsState())

    /**
     * Load the AI and network summaries for the last [STATS_DAYS] days. Does nothing without an open
     * store or a clock; if any part fails to load, the stats are cleared.
     */
    fun loadStats() {
        val store = queue.store.value ?: return
        val clock = now ?: return
        // The clock is read before launching, so the 30-day window ends at the moment of the call,
        // not when the coroutine runs.
        val moment = clock()
        scope.launch {
            // The Int is widened to Long before multiplying: 30 × 86,400,000 = 2,592,000,000 ms,
            // which would overflow an Int.
            val since = moment - STATS_DAYS * 86_400_000L
            val stats = runCatching {
                // Hidden calls are left out of the network summary and only reported as a count.
                val all = store.httpSince(since)
                val http = all.filterNot(AuditHidden::hidden)
                val capture = store.aiSince(since)
                val categories = store.counts(since)
                // Hidden calls count as the difference between all calls and the kept ones, e.g.
                // 12 fetched, 9 kept, 3 hidden.
                AuditBrowser.overview(capture, AuditHidden.counts(categories, all.size - http.size), http)
            }.getOrNull()
            // A failed load writes null, so stats from an earlier load are cleared rather than
            // kept.
            local.update { it.copy(stats = stats) }
        }
    }

    fun setEnabled(enabled: Boolean) = change { it.copy(enabled = enabled) }

    // Settings track disabled categories, so turning a category on removes it from off.
    fun setCategory(category: AuditCategory, on: Boolean) = change { s ->
        s.copy(off = if (on) s.off - category else s.off + category)
    }

    fun setAiContent(level: ContentLevel) = change { it.copy(aiContent = level) }

    fun setNetworkContent(level: ContentLevel) = change { it.copy(networkContent = level) }

    fun setContentDays(days: Int) = change { it.copy(contentDays = days) }

    fun setMetadataDays(days: Int) = change { it.copy(metadataDays = days) }

    fun setLimit(bytes: Long) = change { it.copy(limitBytes = bytes) }

    /** Flush the writer, then verify the store — so an unflushed entry is verified too. */
    fun check() {
        // The store is captured before launching, so a store swapped in later is not the one
        // verified.
        val store = queue.store.value ?: return
        local.update { it.copy(integrity = IntegrityView.Checking) }
        scope.launch {
            queue.flush()
            // A failed verify falls back to NotChecked, but checkedAt is still stamped.
            val result = runCatching { store.verify() }.getOrNull()
            local.update {
                it.copy(
                    integrity = if (result != null) IntegrityView.Checked(result) else IntegrityView.NotChecked,
                    checkedAt = now?.invoke(),
                )
            }
        }
    }

    /** Show the "erase the whole log?" confirmation; [erase] does the erasing. */
    fun askErase() = local.update { it.copy(erasing = true) }

    fun cancelErase() = local.update { it.copy(erasing = false) }

    fun erase() {
        val store = queue.store.value ?: return
        // Any earlier integrity result no longer describes the log being erased, so it is reset at
        // once.
        local.update { it.copy(integrity = IntegrityView.NotChecked) }
        scope.launch {
            queue.flush()
            // The confirmation stays open until the clear succeeds, so a failed erase is not shown as done.
            runCatching { store.clear(queue.settings.value) }
                .onSuccess { local.update { it.copy(erasing = false) } }
        }
    }

    fun setBlockUnknown(block: Boolean) = change { it.copy(blockUnknown = block) }

    /** Toggle the encrypted-export form. */
    fun setEncrypt(encrypt: Boolean) = local.update { it.copy(export = it.export.copy(encrypt = encrypt, result = null)) }

    // Any edit to the form clears the previous result.
    fun setPassphrase(passphrase: String) = local.update {
        it.copy(export = it.export.copy(passphrase = passphrase, result = null))
    }

    /**
     * Export the report, flushing the writer first (same as [check]). Encrypts with the form's
     * passphrase when the form asks for it. The passphrase is wiped from state once saved.
     */
    fun export() {
        // The form is captured now, so edits made while the export runs do not change the
        // passphrase used.
        val form = local.value.export
        // Nothing happens unless the form is ready and a store is open.
        if (!form.ready || queue.store.value == null) return
        local.update { it.copy(export = it.export.copy(working = true, result = null)) }
        scope.launch {
            queue.flush()
            val result = runCatching {
                exporter.export(if (form.encrypt) form.passphrase else null)
            }.getOrElse { ExportResult.Failed(it.message.orEmpty()) }
            local.update {
                it.copy(
                    export = it.export.copy(
                        working = false,
                        result = result,
                        // A saved export wipes the secret; any other result keeps it for a retry.
                        passphrase = if (result is ExportResult.Saved) "" else it.export.passphrase,
                    ),
                )
            }
        }
    }

    /** Open an exported report with the passphrase in the form. */
    fun openExport() {
        val form = local.value.export
        // A request is ignored while another export or open is running, or when the passphrase is
        // empty. Unlike export, this does not need an open store.
        if (form.working || form.passphrase.isEmpty()) return
        local.update { it.copy(export = it.export.copy(working = true, result = null)) }
        scope.launch {
            val result = runCatching { exporter.open(form.passphrase) }
                .getOrElse { ExportResult.Failed(it.message.orEmpty()) }
            local.update { it.copy(export = it.export.copy(working = false, result = result)) }
        }
    }

    // This returns before the change is applied; state reflects it once queue.settings emits.
    private fun change(block: (AuditSettings) -> AuditSettings) {
        scope.launch { queue.update(block) }
    }

    companion object {
        /** Length of the stats window, in days. */
        const val STATS_DAYS = 30
    }
}
