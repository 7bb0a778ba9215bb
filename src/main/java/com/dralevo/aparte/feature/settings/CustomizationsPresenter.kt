package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.CustomEntry
import com.dralevo.aparte.ai.skills.CustomKind
import com.dralevo.aparte.ai.skills.Customizations
import com.dralevo.aparte.ai.skills.DocKind
import com.dralevo.aparte.core.analytics.Analytics
import com.dralevo.aparte.core.analytics.NoOpAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Hosts the [Customizations] store in view state and handles the editing flow.
 *  [scope] runs the collection of store revisions that refreshes the lists. */
class CustomizationsPresenter(
    private val customizations: Customizations,
    scope: CoroutineScope,
    editor: TextEditorLauncher? = null,
    /** Embedded AI assistance for the document editor; null when unavailable. */
    val assist: AssistEditor? = null,
    analytics: Analytics = NoOpAnalytics,
    /** Surfaces an entry's backing file in the OS file manager. The presenter
     *  doesn't know the data directory, so the caller supplies this; the
     *  default does nothing. */
    private val reveal: (CustomKind) -> Unit = {},
) {
    private val outside: ExternalText? = editor?.let { ExternalText(it, analytics) }

    // Fixed at construction: external editing is possible only when a launcher was given.
    private val _state = MutableStateFlow(CustomizationsUiState(canOpenOutside = outside != null))
    val state: StateFlow<CustomizationsUiState> = _state.asStateFlow()

    init {
        // Re-read the lists whenever the store's revision changes.
        scope.launch { customizations.revision.collect { refresh() } }
    }

    /** Re-read after an external or in-app change. */
    fun reload() = customizations.reload()

    /** Opens [entry] for editing with its current text. No-op while an unsaved
     *  edit is open. */
    fun startEdit(entry: CustomEntry) {
        if (busyEditing()) return
        val text = customizations.text(entry.kind, entry.id) ?: return
        // Ends any external session for the previous document so a later pick-up can't carry its
        // text into this one.
        outside?.close()
        _state.update {
            it.copy(
                editing = CustomEditor(
                    entry.kind,
                    entry.id,
                    entry.name,
                    text,
                    builtIn = entry.builtIn,
                ),
                restoring = null,
                outside = null,
                discarding = false,
                focus = it.focus + 1,
            )
        }
        openAssist(entry.kind, entry.id, entry.name)
    }

    /** Opens the editor for a brand-new entry, pre-filled with the format template. */
    fun startNew(kind: CustomKind) {
        if (busyEditing()) return
        outside?.close()
        _state.update {
            it.copy(
                editing = CustomEditor(
                    kind,
                    originalId = null,
                    name = null,
                    text = customizations.template(kind),
                ),
                restoring = null,
                outside = null,
                discarding = false,
                focus = it.focus + 1,
            )
        }
        openAssist(kind, null, null)
    }

    private fun openAssist(kind: CustomKind, id: String?, name: String?) {
        // A type's {{name.field}} references may point at any skill — hand the
        // check those names only for type documents.
        val skills =
            if (kind == CustomKind.TYPE) customizations.entries(CustomKind.SKILL).map { "${it.id} (${it.name})" }
            else emptyList()
        assist?.open(
            AssistSession(
                kind =
                    if (kind == CustomKind.TYPE) DocKind.TYPE
                    else DocKind.SKILL,
                title = name ?: CustomizationsStrings.editTitle(kind, name = null),
                limit = MAX_FILE,
                draft = { _state.value.editing?.text.orEmpty() },
                apply = ::change,
                check = { customizations.check(kind, id, it) },
                skills = skills,
            ),
        )
    }

    /** Opens the file (or a new, yet-unsaved file) in the device's own text editor. */
    fun openOutside() {
        val editing = _state.value.editing ?: return
        val outside = outside ?: return
        val fallback = if (editing.kind == CustomKind.TYPE) CustomizationsStrings.NEW_TYPE_FILE else CustomizationsStrings.NEW_SKILL_FILE
        // A brand-new entry has no id yet, so an empty id goes out along with the kind's fallback
        // file name.
        val opened = outside.open(editing.originalId.orEmpty(), fallback, editing.text)
        _state.update { it.copy(outside = if (opened) OutsideEdit.OPEN else OutsideEdit.FAILED) }
    }

    /** Reads the edited file back from the device's text editor and carries its
     *  content into the open in-app editor. Never touches the store itself;
     *  saving still goes through [save]. No-op if nothing has been read. */
    fun pickUp() {
        val text = outside?.pickUp() ?: return
        change(text)
    }

    /** Updates the document text as the user types (or the assistant fills it in)
     *  and lets the assistant track it. */
    fun change(text: String) {
        _state.update { it.copy(editing = it.editing?.copy(text = text)) }
        assist?.track(text)
    }

    /** Re-fills the document with the shipped original it was opened from.
     *  Goes through the normal edit path. No-op for a brand-new document. */
    fun useDefault() {
        val editing = _state.value.editing ?: return
        val id = editing.originalId ?: return
        // No-op when the store has no shipped original for this id.
        change(customizations.defaultText(editing.kind, id) ?: return)
    }

    /** Saves the edit. Validation failures surface inline; the editor stays open
     *  until the content passes or the user cancels. Any text waiting in the
     *  external editor is picked up first. */
    fun save() {
        // Checked first so a pick-up can't reach the assistant when no edit is open.
        if (_state.value.editing == null) return
        // Runs before the text is read so anything written in the external editor is saved too;
        // the edit is re-read below because this can replace its text.
        pickUp()
        val editing = _state.value.editing ?: return
        val problems = customizations.save(editing.kind, editing.originalId, editing.text)
        if (problems.isEmpty()) {
            outside?.close()
            assist?.close()
            _state.update { it.copy(editing = null, outside = null, discarding = false) }
        } else {
            // Keeps the rejected text open and attaches the problems, so nothing typed is lost.
            _state.update { it.copy(editing = editing.copy(problems = problems)) }
        }
    }

    /** Asks to start from the built-in original. Only modified entries are
     *  restorable; no-op while an unsaved edit is open. */
    fun startRestore(entry: CustomEntry) {
        if (!entry.edited || busyEditing()) return
        outside?.close()
        assist?.close()
        _state.update { it.copy(editing = null, restoring = entry, outside = null, discarding = false) }
    }

    /** Confirms the restore: replaces the file with the built-in original. */
    fun restore() {
        val entry = _state.value.restoring ?: return
        // Cleared before the store call; the store's revision change then refreshes the lists.
        _state.update { it.copy(restoring = null) }
        customizations.restore(entry.kind, entry.id)
    }

    /** Cancels the edit — or, with unsaved work, asks for confirmation first. */
    fun cancel() {
        val s = _state.value
        // The first cancel of a dirty edit only raises the prompt; a second cancel while it shows
        // discards.
        if (s.editing?.dirty == true && !s.discarding) {
            _state.update { it.copy(discarding = true) }
        } else {
            discard()
        }
    }

    /** Closes the editor without saving, discarding in-progress changes (and any
     *  external-editor session still open). */
    fun discard() {
        outside?.close()
        assist?.close()
        _state.update { it.copy(editing = null, restoring = null, outside = null, discarding = false) }
    }

    /** Dismisses the discard-changes prompt and returns to editing. */
    fun keepEditing() = _state.update { it.copy(discarding = false) }

    /** Reveals entry [kind]'s backing file in the OS file manager. Failures are
     *  ignored. */
    fun reveal(kind: CustomKind) {
        // Exceptions from the caller-supplied action are swallowed here.
        runCatching { reveal.invoke(kind) }
    }

    /** True while an unsaved edit is open — the shared busy guard. When busy,
     *  the editor is signaled via the [CustomizationsUiState.focus] bump. */
    private fun busyEditing(): Boolean {
        // Only unsaved work blocks; an open but unchanged edit is simply replaced by the next one.
        // The focus bump lets the UI pull attention back to that edit.
        if (_state.value.editing?.dirty != true) return false
        _state.update { it.copy(focus = it.focus + 1) }
        return true
    }

    internal fun refresh() {
        _state.update {
            it.copy(
                types = customizations.entries(CustomKind.TYPE),
                skills = customizations.entries(CustomKind.SKILL),
            )
        }
    }

    companion object {
        /** Size limit handed to the assistant session. */
        const val MAX_FILE = 20000
    }
}
