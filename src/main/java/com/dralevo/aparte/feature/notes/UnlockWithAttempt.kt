package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.analytics.AnalyticsEvent
import com.dralevo.aparte.core.analytics.ErrorArea
import com.dralevo.aparte.core.analytics.ErrorKind
import com.dralevo.aparte.core.secrets.NoteLocks
import kotlinx.coroutines.flow.update

/**
 * Põe a chave à prova e decide a partir do resultado: em caso de recusa
 * regista o erro e mostra o aviso; em caso de sucesso fecha a prompt e
 * segue a acção pedida sobre a nota actual.
 */
internal class UnlockWithAttempt(
    private val refused: ErrorKind,
    private val presenter: NotePresenter,
    private val prompt: LockPrompt,
    private val attempt: suspend (NoteLocks) -> Boolean,
    private val notes: NoteLocks,
) {
    /**
     * A thrown attempt is treated as a refusal, not propagated.
     */
    suspend fun unlock() {
        // Uma tentativa que lance em vez de responder conta como não e é
        // registada como erro inesperado.
        val result = runCatching { attempt(notes) }
        val granted = result.getOrDefault(false)
        if (!granted) {
            // A plain false is logged with the refusal kind given at construction. A thrown
            // attempt is logged as UNEXPECTED instead.
            val kind = if (result.isFailure) ErrorKind.UNEXPECTED else refused
            presenter.analytics.track(AnalyticsEvent.AppError(ErrorArea.NOTE_PIN, kind))
            // The prompt stays open so the key can be tried again, with the attempt over.
            presenter._state.update {
                it.copy(
                    lockBusy = false,
                    lockError = NoteLockStrings.WRONG,
                )
            }
            return
        }
        // The prompt closes before the action runs, so it closes even when no page is current.
        presenter._state.update {
            it.copy(
                prompt = null,
                lockBusy = false,
            )
        }
        // With no current page there is nothing to lock or open.
        val id = presenter._state.value.pageId ?: return
        when (prompt) {
            LockPrompt.LOCK -> presenter.sealCurrent()
            LockPrompt.OPEN -> {
                // The note is null when the id is not in known. load still receives the id.
                val note = presenter.known.firstOrNull { it.id == id }
                presenter.load(id, note)
            }
            // Creating needs no further step once the key is accepted.
            LockPrompt.CREATE -> Unit
        }
    }
}
