package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.privacy.PrivateData
import com.dralevo.aparte.ai.skills.DocKind
import com.dralevo.aparte.ai.skills.MemoryUpdate
import com.dralevo.aparte.ai.skills.UserMemory
import com.dralevo.aparte.core.storage.ConnectionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * MEMORY.md control - the plain-markdown memory file, its editor and its
 * clear step.
 */
class MemoryPresenter(
    private val memory: UserMemory,
    connections: ConnectionRepository,
    private val scope: CoroutineScope,
    private val reveal: () -> Unit = {},
    private val saveDelayMs: Long = SAVE_DELAY_MS,
    /** The file's AI editing assistant, if any. */
    val assist: AssistEditor? = null,
) {
    private val clearing = MutableStateFlow(false)
    private val editor = MutableStateFlow(Editor())
    private var saving: Job? = null

    private data class Editor(
        val editing: MemoryEditing? = null,
        val discarding: Boolean = false,
        val focus: Int = 0,
        val privateData: String? = null,
    )

    // Eager sharing keeps the state current with no collector; it starts from the default
    // MemoryUiState.
    val state: StateFlow<MemoryUiState> =
        combine(
            memory.state,
            connections
                .observeConnections()
                .map { connections ->
                    connections.any {
                        // A provider counts as ready only with recorded consent and at least one
                        // enabled model.
                        it.consentAtEpochMs != null &&
                            it.enabledModels.isNotEmpty()
                    }
                },
            clearing,
            editor,
        ) { state, providerReady, clearing, editor ->
            MemoryUiState(
                state,
                providerReady,
                clearing,
                editor.editing,
                editor.discarding,
                editor.focus,
                editor.privateData,
            )
        }.stateIn(scope, SharingStarted.Eagerly, MemoryUiState())

    /** Opens the editor seeded from the file's raw body, focus jumping in. */
    fun startEdit() {
        val open = editor.value
        if (open.editing != null) {
            editor.update { it.copy(focus = it.focus + 1) }
            return
        }
        // A second call keeps the open draft and only bumps the focus counter, so the view can
        // request focus again without losing typing.
        if (saving?.isActive == true) {
            saving?.cancel()
            memory.save()
        }
        editor.update {
            Editor(
                MemoryEditing(memory.state.value.text),
                focus = it.focus + 1,
            )
        }
        // The text getter reads the live draft, and the assistant's changes go through change, so
        // they get the same clamp.
        assist?.open(
            AssistSession(
                DocKind.MEMORY,
                "MEMORY.md",
                8000,
                { editor.value.editing?.text.orEmpty() },
                ::change,
            ),
        )
    }

    /** Updates the draft while typing, clamped at the write bound. */
    fun change(text: String) {
        editor.update {
            it.copy(
                editing = it.editing?.copy(text = text.take(8000)),
                privateData = null,
            )
        }
        assist?.track(text)
    }

    /**
     * Saves a dirty draft to MEMORY.md, stopping on a warning instead when it
     * holds private data; otherwise closes the editor.
     */
    fun save() {
        val current = editor.value.editing ?: return
        val secrets = PrivateData.counts(current.text)
        // Only a changed draft is checked; an untouched body that already holds private data
        // closes without a warning.
        if (current.dirty && secrets.isNotEmpty()) {
            editor.update { it.copy(privateData = PrivateData.warning(secrets)) }
            return
        }
        // learn is tried first, and edit runs only when it returns false.
        if (current.dirty &&
            !memory.learn(current.text, MemoryStrings.EDITED)
        ) {
            memory.edit(current.text)
        }
        assist?.close()
        editor.update { it.copy(editing = null, discarding = false) }
    }

    /** Masks private data in the draft so the save can be retried. */
    fun removePrivate() {
        editor.update {
            it.copy(
                editing = it.editing?.copy(text = PrivateData.mask(it.editing.text)),
                privateData = null,
            )
        }
        editor.value.editing?.let { assist?.track(it.text) }
    }

    /** Hands a dirty editor to the confirmation step instead of dropping it. */
    fun cancel() {
        val current = editor.value
        // The first cancel on a dirty draft only raises the confirmation; a second cancel while it
        // shows drops the draft.
        if (current.editing?.dirty == true && !current.discarding) {
            editor.update { it.copy(discarding = true) }
            return
        }
        discard()
    }

    /** Closes the editor, dropping any changes. */
    fun discard() {
        assist?.close()
        editor.update { it.copy(editing = null, discarding = false) }
    }

    /** Backs out of the confirmation step, editor exactly as it was. */
    fun keepEditing() {
        editor.update { it.copy(discarding = false) }
    }

    /** Applies the text to memory at once and writes the file a moment later. */
    fun edit(text: String) {
        memory.edit(text, false)
        // Coalesce a typing burst into one file write a moment after it pauses.
        saving?.cancel()
        saving =
            scope.launch {
                // Edits at 0, 100 and 300 ms cancel each other's jobs, giving one write at 700 ms
                // with the 400 ms default.
                delay(saveDelayMs)
                memory.save()
            }
    }

    fun reload() = memory.reload()

    fun setEnabled(enabled: Boolean) {
        scope.launch { memory.setEnabled(enabled) }
    }

    fun setLearning(learning: Boolean) {
        scope.launch { memory.setLearning(learning) }
    }

    fun undo(update: MemoryUpdate) {
        // An undo supersedes a pending coalesced edit save: cancel it so it
        // cannot write the edited text back over what the undo just restored.
        saving?.cancel()
        memory.undo(update)
    }

    fun startClear() {
        clearing.value = true
    }

    fun cancelClear() {
        clearing.value = false
    }

    /** Clears the memory and closes the clear step. */
    fun clear() {
        // Cancel any pending coalesced edit save: it must not rewrite the file
        // the wipe just emptied.
        saving?.cancel()
        memory.clear()
        clearing.value = false
    }

    /** Runs the reveal callback, ignoring any failure. */
    fun reveal() {
        // Any exception from the callback is swallowed.
        runCatching { reveal.invoke() }
    }

    companion object {
        /** Coalescing window for the editor's file writes. */
        const val SAVE_DELAY_MS = 400L
    }
}
