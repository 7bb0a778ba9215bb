/*
 * Holds a single BackupFormState flow and moves it from choosing export or restore, through
 * passphrase entry and, for restore only, an extra confirmation, to a running job. Both paths end
 * in the private run, which marks the form busy, calls the exchange in the scope and maps each
 * BackupResult back onto the state. The order is startRestore, submit, then confirm.
 */
package com.dralevo.aparte.ui.security

import com.dralevo.aparte.core.secrets.BackupResult
import com.dralevo.aparte.core.secrets.EncryptedBackup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the encrypted-backup form over the [EncryptedBackup] exchange: submitting runs the
 * exchange in the given scope and settles the outcome into [BackupFormState].
 */
class BackupPresenter(
    private val backup: EncryptedBackup,
    private val scope: CoroutineScope,
) {
    /**
     * Only this class writes the state; callers see the read-only view.
     */
    private val _state = MutableStateFlow(BackupFormState())
    val state: StateFlow<BackupFormState> = _state.asStateFlow()

    /**
     * Replaces the whole form with constructor defaults apart from mode and staged.
     */
    fun startExport() = _state.update { BackupFormState(mode = BackupMode.EXPORT, staged = it.staged) }

    /** Open the restore picker first; the path is chosen before the passphrase is typed. */
    fun startRestore() {
        if (_state.value.busy) return
        scope.launch {
            // A thrown picker error or a null path ends quietly, leaving the form unchanged.
            val path = runCatching { backup.chooseRestore() }.getOrNull() ?: return@launch
            _state.update { BackupFormState(mode = BackupMode.RESTORE, path = path, staged = it.staged) }
        }
    }

    fun cancel() = _state.update { BackupFormState(saved = it.saved, staged = it.staged) }

    /**
     * Input is cut to 200 characters, and any edit clears the shown error.
     */
    fun setPassphrase(text: String) = _state.update { s -> s.copy(passphrase = text.take(200), error = null) }

    fun setConfirm(text: String) = _state.update { s -> s.copy(confirm = text.take(200), error = null) }

    /** Export is immediate; restore stages a destructive ask first. */
    fun submit() {
        val form = _state.value
        if (!form.ready) return
        when (form.mode) {
            BackupMode.EXPORT -> run(form)
            // Restore only raises the confirmation ask here; confirm is what starts it.
            BackupMode.RESTORE -> _state.update { it.copy(confirming = true) }
            null -> Unit
        }
    }

    fun confirm() {
        val form = _state.value
        if (!form.confirming) return
        _state.update { it.copy(confirming = false) }
        // The snapshot read above, not the updated state, is what run receives.
        run(form)
    }

    fun dismissConfirm() = _state.update { it.copy(confirming = false) }

    fun quit() = backup.quit()

    private fun run(form: BackupFormState) {
        // Busy is set before launching, so startRestore returns early while the job runs.
        _state.update { it.copy(busy = true, error = null, saved = null) }
        scope.launch {
            val result = runCatching {
                when (form.mode) {
                    BackupMode.EXPORT -> backup.export(form.passphrase)
                    BackupMode.RESTORE -> {
                        val path = form.path ?: return@runCatching BackupResult.Canceled
                        backup.restore(path, form.passphrase)
                    }
                    null -> BackupResult.Canceled
                }
            }.getOrElse { BackupResult.Failed(it.message ?: BackupFormStrings.FAILED) }
            when (result) {
                is BackupResult.Saved -> _state.value = BackupFormState(saved = result.path, staged = _state.value.staged)
                // Staged resets the whole form and keeps only staged, set to true.
                BackupResult.Staged -> _state.value = BackupFormState(staged = true)
                BackupResult.Canceled -> _state.update { it.copy(busy = false) }
                BackupResult.WrongPassphrase -> _state.update {
                    // A wrong passphrase empties the typed text so it must be entered again.
                    it.copy(busy = false, passphrase = "", error = BackupFormStrings.WRONG)
                }
                is BackupResult.Failed -> _state.update { it.copy(busy = false, error = result.message) }
            }
        }
    }
}
