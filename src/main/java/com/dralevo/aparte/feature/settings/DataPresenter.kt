package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.AnalyticsPreferences
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import com.dralevo.aparte.core.analytics.ScreenId
import com.dralevo.aparte.core.assets.ModelInstaller
import com.dralevo.aparte.core.secrets.SecretRef
import com.dralevo.aparte.core.secrets.SecretStore
import com.dralevo.aparte.core.session.MeetingRetention
import com.dralevo.aparte.core.session.RecorderControl
import com.dralevo.aparte.core.session.RetentionPeriod
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.storage.ConnectionRepository
import com.dralevo.aparte.core.storage.LocalData
import com.dralevo.aparte.core.storage.MeetingReader
import com.dralevo.aparte.core.sync.SyncControl
import com.dralevo.aparte.core.sync.SyncProblem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Shows how much space Aparte uses, whether anything is recording, and erases
 * the data folder, offline connection keys included.
 *
 * Erasing is a two-step: a confirmation pane, then the wipe. Nothing can be
 * erased while the recorder is running.
 */
class DataPresenter(
    private val folder: DataFolder,
    private val data: LocalData,
    private val connections: ConnectionRepository,
    private val secrets: SecretStore,
    private val installer: ModelInstaller,
    meetings: MeetingReader,
    control: RecorderControl,
    private val scope: CoroutineScope,
    private val onErased: () -> Unit,
    private val retention: MeetingRetention? = null,
    private val analytics: AnalyticsPreferences? = null,
    private val sync: SyncControl? = null,
    // Revokes the connected accounts; erasing waits for it at most REVOKE_MS.
    private val revokeAccounts: suspend () -> Unit = NoopSuspend::run,
    // The connector tokens that erasing deletes along with the connection keys.
    private val accountSecrets: suspend () -> List<SecretRef> = EmptySecretRefs::load,
    private val voices: VoiceProfiles? = null,
    // Defaults to a no-op, so a presenter built without analytics sends nothing.
    private val events: Analytics = NoOpAnalytics,
) {
    // Sizes stay null until refresh reads them.
    private val _state = MutableStateFlow(DataUiState(path = folder.path))
    val state: StateFlow<DataUiState> = _state.asStateFlow()

    init {
        // Meetings flow: only the count is presented.
        scope.launch { meetings.observeMeetings().collect { value -> _state.update { it.copy(meetings = value.size) } } }
        // Recorder state: the screen shows whether a session is recording.
        scope.launch {
            control.snapshot.collect { value ->
                // Read once, so every retry of update sees the same value.
                val recording = value.state.active
                // Confirming can only be cleared here, never set.
                _state.update {
                    it.copy(
                        recording = recording,
                        // A pending confirmation is dismissed once recording starts.
                        confirming = it.confirming && !recording,
                    )
                }
            }
        }
        // Each optional watcher starts only when its dependency was given.
        retention?.let { rules -> scope.launch { rules.observe().collect { value -> _state.update { it.copy(retention = value) } } } }
        analytics?.let { usage ->
            _state.update { s -> s.copy(usageLocked = usage.required) }
            // Analytics consent flag → the "share usage data" switch.
            scope.launch { usage.observe().collect { value -> _state.update { it.copy(usage = value.allowed) } } }
        }
        sync?.let { cloud -> scope.launch { cloud.status.collect { value -> _state.update { it.copy(sync = value) } } } }
    }

    /**
     * The copy in the cloud. Turning it on asks for consent first, when sync is
     * supported and nothing is under way; turning it off goes straight to the sync.
     */
    fun setSync(enabled: Boolean) {
        val control = sync ?: return
        if (enabled) {
            _state.update {
                // With no sync status yet, or a sync under way, the state is left unchanged and no
                // consent is asked.
                if (it.sync?.supported != true || it.syncBusy) return@update it
                it.copy(
                    syncConsent = true,
                    cloudDeleted = false,
                    syncError = null,
                )
            }
        } else {
            scope.launch { control.disable() }
        }
    }

    fun cancelSync() = _state.update { it.copy(syncConsent = false) }

    fun confirmSync() {
        val control = sync ?: return
        // Only valid while the consent pane is open; closing it before launching makes a second
        // confirmation do nothing.
        if (!_state.value.syncConsent || _state.value.syncBusy) return
        _state.update { it.copy(syncConsent = false, syncBusy = true) }
        scope.launch {
            control.enable()
            // The flag clears only after enable returns normally.
            _state.update { it.copy(syncBusy = false) }
        }
    }

    /** Asks for a sync right away. */
    fun syncNow() {
        sync?.request()
    }

    /** Holds the typed passphrase, capped at 200 characters. */
    fun setSyncPassphrase(text: String) =
        _state.update { it.copy(syncPassphrase = text.take(200), syncWrong = false) }

    /** Unlocks the synced data with the passphrase held in the state. */
    fun unlockSync() {
        val control = sync ?: return
        // Read before launching, so later typing does not change what is tried.
        val pass = _state.value.syncPassphrase
        if (pass.isEmpty() || _state.value.syncBusy) return
        _state.update { it.copy(syncBusy = true, syncWrong = false) }
        scope.launch {
            // A call that throws counts as a wrong passphrase.
            val opened = runCatching { control.unlock(pass) }.getOrDefault(false)
            if (!opened) events.track(AnalyticsEvent.AppError(ErrorArea.SYNC, ErrorKind.WRONG_PASSWORD))
            // The passphrase is cleared whether it opened the account or not.
            _state.update {
                it.copy(
                    syncBusy = false,
                    syncPassphrase = "",
                    syncWrong = !opened,
                )
            }
        }
    }

    /**
     * Asks to delete the copy in the cloud while keeping this device whole;
     * [deleteCloud] carries it out.
     */
    fun startDeleteCloud() = _state.update {
        // Offered only when a cloud copy exists and neither a sync nor an erase is running.
        if (it.syncBusy || it.erasing || !it.cloudCopy) {
            it
        } else {
            it.copy(deletingCloud = true, cloudDeleted = false, syncError = null)
        }
    }

    fun cancelDeleteCloud() = _state.update {
        // Once the deletion is running it can no longer be cancelled.
        if (it.syncBusy) it else it.copy(deletingCloud = false)
    }

    fun deleteCloud() {
        val control = sync ?: return
        // Only valid after startDeleteCloud opened the pane.
        if (!_state.value.deletingCloud || _state.value.syncBusy) return
        _state.update { it.copy(syncBusy = true) }
        scope.launch { deleteCloud(control) }
    }

    /**
     * Deletes the cloud copy, reports any problem, and records the outcome in the state.
     */
    private suspend fun deleteCloud(cloud: SyncControl) {
        val problem = cloud.deleteCloudCopy()
        // Any problem is reported before the state update.
        problem?.let(::report)
        _state.update {
            // Both outcomes clear the busy and progress flags; cloudDeleted is true only without a
            // problem.
            it.copy(
                syncBusy = false,
                deletingCloud = false,
                cloudDeleted = problem == null,
                syncError =
                    when (problem) {
                        null -> null
                        // Other problems get the generic failure message.
                        SyncProblem.OTHER_ACCOUNT -> SettingsStrings.CLOUD_OTHER_ACCOUNT
                        else -> SettingsStrings.CLOUD_DELETE_FAILED
                    },
            )
        }
    }

    /** Whether erasing also deletes the copy in the cloud. Ignored while erasing. */
    fun setEraseCloud(checked: Boolean) =
        _state.update { if (it.erasing) it else it.copy(eraseCloud = checked) }

    /** Turns retention on at a month, or off. */
    fun setRetention(enabled: Boolean) = chooseRetention(if (enabled) RetentionPeriod.MONTH else null)

    /** Hands the current and the chosen period to the retention rules. */
    fun chooseRetention(period: RetentionPeriod?) {
        val sink = retention ?: return
        // The period shown now, read at call time rather than when the change is applied.
        val current = _state.value.retention
        scope.launch { chooseRetention(current, period, sink) }
    }

    /**
     * Unless the new window is at least as long as the current one, it counts the meetings it would expire.
     * If there are any, nothing is applied yet: the pending change goes into the state for confirmation.
     * Otherwise the window is set directly.
     */
    private suspend fun chooseRetention(
        current: RetentionPeriod?,
        period: RetentionPeriod?,
        rules: MeetingRetention,
    ) {
        // With no current window, a change never counts as widening, so its expiries are still
        // counted.
        val widening = current != null && period != null && period.millis >= current.millis
        val atRisk = if (period != null && !widening) rules.expired(period).size else 0
        // A null period, or one expiring nothing, is applied at once without confirmation.
        if (period == null || atRisk == 0) {
            rules.set(period)
            return
        }
        _state.update { it.copy(retentionChange = RetentionChange(period = period, meetings = atRisk)) }
    }

    /** Goes ahead with the change the person was warned about. */
    fun confirmRetention() {
        val sink = retention ?: return
        // Does nothing without a pending change; clearing it before saving makes a repeat call a
        // no-op.
        val choice = _state.value.retentionChange ?: return
        _state.update { it.copy(retentionChange = null) }
        // Sets the pending period without recounting the meetings it expires.
        scope.launch { sink.set(choice.period) }
    }

    /** Walks away, leaving what they had. */
    fun cancelRetention() = _state.update { it.copy(retentionChange = null) }

    /** Turns usage measurement on or off, unless it is required. */
    fun setUsage(enabled: Boolean) {
        val sink = analytics ?: return
        // A required setting cannot be turned off from here.
        if (sink.required) return
        scope.launch {
            // The choice is passed with the privacy settings screen id.
            sink.choose(enabled, ScreenId.SETTINGS_PRIVACY)
        }
    }

    /** Re-reads sizes. */
    fun refresh() {
        scope.launch {
            // Each size is read on its own, so one failing leaves the other.
            val database = runCatching { folder.databaseBytes() }.getOrNull()
            val models = runCatching { installer.usedBytes() }.getOrNull()
            // A null size means it could not be read.
            _state.update { it.copy(databaseBytes = database, modelsBytes = models) }
        }
    }

    /** Opens the folder; failures are ignored. */
    fun reveal() = runCatching { folder.reveal() }.let { }

    fun startErase() = _state.update {
        // Nothing can be erased while recording, erasing or syncing.
        if (it.recording || it.erasing || it.syncBusy) {
            it
        } else {
            // The cloud box starts unticked every time, and any earlier result or error is
            // cleared.
            it.copy(confirming = true, erased = false, error = null, eraseCloud = false)
        }
    }

    fun cancelErase() = _state.update { if (it.erasing) it else it.copy(confirming = false) }

    fun erase() {
        // The cloud choice and cloud copy are read from this snapshot, so the erase acts on what
        // the pane showed when it was confirmed.
        val snapshot = _state.value
        if (!snapshot.confirming || snapshot.recording || snapshot.erasing) return
        // While erasing is set, starting or cancelling an erase, ticking the cloud box and
        // deleting the cloud copy are all refused.
        _state.update { it.copy(erasing = true) }
        scope.launch {
            val control = sync

            // First, and on its own: if the cloud copy cannot be deleted, nothing
            // else is touched.
            if (snapshot.eraseCloud && snapshot.cloudCopy && control != null) {
                // A non-null result is the reason the cloud copy was not deleted; null lets the
                // erase go on.
                control.deleteCloudCopy()?.let { problem ->
                    report(problem)
                    val message = when (problem) {
                        SyncProblem.OTHER_ACCOUNT -> SettingsStrings.ERASE_CLOUD_OTHER_ACCOUNT
                        else -> SettingsStrings.ERASE_CLOUD_FAILED
                    }
                    // The account mismatch gets its own message; every other problem shares one.
                    _state.update { it.copy(confirming = false, erasing = false, error = message) }
                    return@launch
                }
            }

            // Revoke the connected accounts, waiting at most REVOKE_MS; a failure
            // here does not stop the erase.
            runCatching { withTimeoutOrNull(REVOKE_MS) { revokeAccounts() } }
            // The keys first, in the store they live in: the table that tells you
            // which slot they were in is about to be deleted.
            val keys = runCatching {
                // Connections with a blank secret reference have no key to delete and are skipped.
                connections.connections()
                    .filter { it.secretRef.isNotBlank() }
                    .forEach { connection -> secrets.delete(SecretRef(connection.secretRef)) }
                accountSecrets().forEach { ref -> secrets.delete(ref) }
                // Voice profiles go in the same step, so a failure to delete them also stops the
                // erase.
                voices?.deleteAll()
            }
            // A key or voice deletion that fails stops here, before sync is stopped or any local
            // data is erased, and the person has to start over.
            if (keys.isFailure) {
                report(keys.exceptionOrNull())
                _state.update {
                    it.copy(confirming = false, erasing = false, error = SettingsStrings.ERASE_KEYS_FAILED)
                }
                return@launch
            }
            // Stop syncing before the local data is erased.
            control?.stop()
            val erased = runCatching { data.eraseAll() }
            if (erased.isFailure) report(erased.exceptionOrNull())
            _state.update {
                it.copy(
                    confirming = false,
                    erasing = false,
                    erased = erased.isSuccess,
                    error = if (erased.isSuccess) null else SettingsStrings.ERASE_FAILED,
                )
            }
            // Sizes are re-read and the caller told only after the local data was erased.
            if (erased.isSuccess) {
                refresh()
                onErased()
            }
        }
    }

    /** A sync failure, reported by its kind and nothing more. */
    private fun report(problem: SyncProblem) {
        // The problem is matched to the error kind of the same name, and any problem without one
        // is reported as UNEXPECTED.
        val kind = ErrorKind.entries.firstOrNull { it.name == problem.name } ?: ErrorKind.UNEXPECTED
        events.track(AnalyticsEvent.AppError(ErrorArea.DATA_ERASE, kind))
    }

    private fun report(error: Throwable?) = events.track(
        AnalyticsEvent.AppError(
            ErrorArea.DATA_ERASE,
            ErrorKind.UNEXPECTED,
            error?.let { AnalyticsEvent.AppError.typeOf(it) },
        ),
    )

    private companion object {

        /** How long erasing waits for the accounts to be revoked. */
        const val REVOKE_MS = 10_000L
    }
}
