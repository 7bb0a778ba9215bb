/*
 * The presenter keeps one MutableStateFlow of UI state and exposes it read-only, and every action
 * replaces that state with a modified copy. A collector refreshes the template list whenever the
 * library's revision emits. Opening an editor is refused while the current one is dirty. Text
 * changes are also forwarded to the optional assist editor. Examples are generated asynchronously
 * through assist, and the callback's result only reaches the state if the same template is still
 * open. Saving, cancelling and deleting each pass through a confirmation flag or a validation step
 * before the state is cleared.
 */
package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.ai.skills.DocKind
import com.dralevo.aparte.ai.skills.TemplateLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the note templates editor's behaviour: listing, editing, validating,
 * generating and storing the selected template's example.
 */
class NoteTemplatesPresenter(private val library: TemplateLibrary, scope: CoroutineScope, val assist: AssistEditor? = null, private val reveal: () -> Unit = {}) {
    private val _state = MutableStateFlow(NoteTemplatesUiState())
    val state: StateFlow<NoteTemplatesUiState> = _state.asStateFlow()

    init {
        scope.launch {
            // This runs for the lifetime of the scope, and each emission replaces the whole list
            // with library.all().
            library.revision.collect {
                _state.update { it.copy(templates = library.all()) }
            }
        }
    }

    /** Asks the library to reload its templates. */
    fun reload() = library.reload()

    fun browse(group: String) = _state.update { it.copy(browsing = group, query = "") }
    fun search(query: String) = _state.update { it.copy(query = query) }

    fun startNew() {
        // A dirty editor is not replaced; busyEditing bumps focus instead, so the open editor gets
        // attention.
        if (busyEditing()) return
        open(TemplateEditor(originalId = null, text = NoteTemplatesStrings.STARTER))
    }

    fun startEdit(id: String) {
        if (busyEditing()) return
        val template = library.find(id) ?: return
        val stored = library.demo(template.id, template.text)
        open(TemplateEditor(
            originalId = template.id,
            text = template.text,
            generated = stored?.text,
            demoSource = stored?.let { if (it.current) template.text else "" },
        ))
    }

    /** Generates the example when none is present and no attempt is running or has failed. */
    fun showDemo() {
        val editing = _state.value.editing ?: return
        // A failed attempt stops automatic retries here, but a direct generateDemo call resets
        // failed and tries again.
        if (editing.demo == null && !editing.generating && !editing.failed) generateDemo()
    }

    /** Builds an example from the body and stores it under the template's id. */
    fun generateDemo() {
        val editing = _state.value.editing ?: return
        // Built-ins and name-less drafts get no example.
        if (editing.builtIn != null || editing.generating) return
        // This returns before generating is set, so a name-less draft never shows a stuck spinner.
        val name = editing.name ?: return
        // The body is captured now, so the stored example and demoSource both describe the text
        // sent, even if the user keeps typing.
        val text = editing.text
        _state.update { it.copy(editing = it.editing?.copy(generating = true, failed = false)) }
        val started =
            assist?.demo(name, text) { result ->
                if (result != null) editing.originalId?.let { library.saveDemo(it, text, result) }
                _state.update { state ->
                    val current = state.editing
                    when {
                        // The result is dropped from the UI when the editor closed or another
                        // template was opened meanwhile.
                        current == null || current.originalId != editing.originalId -> state
                        result == null -> state.copy(editing = current.copy(generating = false, failed = true))
                        else -> state.copy(
                            editing = current.copy(
                                generated = result,
                                generating = false,
                                failed = false,
                                demoSource = text,
                            ),
                        )
                    }
                }
            } ?: false
        // If assist is absent or demo returns false, no callback will clear the flag, so it is
        // cleared here.
        if (!started) _state.update { it.copy(editing = it.editing?.copy(generating = false)) }
    }

    fun change(text: String) {
        _state.update { it.copy(editing = it.editing?.copy(text = text)) }
        // Keeps the assistant fed with the live body.
        assist?.track(text)
    }

    fun save() {
        val editing = _state.value.editing ?: return
        // An empty problem list means the library accepted and stored the template.
        val problems = library.save(editing.originalId, editing.text)
        if (problems.isEmpty()) {
            assist?.close()
            _state.update { it.copy(editing = null, discarding = false) }
        } else {
            // The editor stays open with the problems attached so they can be shown and corrected.
            _state.update { it.copy(editing = editing.copy(problems = problems)) }
        }
    }

    fun cancel() {
        val state = _state.value
        // The first cancel on a dirty editor only raises the discard prompt; a second cancel while
        // it shows discards.
        if (state.editing?.dirty == true && !state.discarding) {
            _state.update { it.copy(discarding = true) }
        } else {
            discard()
        }
    }

    fun discard() {
        assist?.close()
        _state.update { it.copy(editing = null, discarding = false) }
    }

    fun keepEditing() = _state.update { it.copy(discarding = false) }

    fun startDelete(id: String) {
        val template = library.find(id) ?: return
        _state.update { it.copy(deleting = template) }
    }

    fun delete() {
        val template = _state.value.deleting ?: return
        _state.update { it.copy(deleting = null) }
        // The list itself refreshes through the revision collector, not here.
        library.delete(template.id)
    }

    fun keep() = _state.update { it.copy(deleting = null) }

    fun reveal() {
        // Any exception thrown by the callback is swallowed.
        runCatching { reveal.invoke() }
    }

    private fun open(editor: TemplateEditor) {
        // Opening also clears any pending delete or discard prompt, and focus only ever increases,
        // so each request is a new value.
        _state.update { it.copy(editing = editor, deleting = null, discarding = false, focus = it.focus + 1) }
        assist?.open(
            AssistSession(
                kind = DocKind.TEMPLATE,
                title = editor.name ?: NoteTemplatesStrings.editTitle(null),
                limit = 12000,
                draft = { _state.value.editing?.text ?: "" },
                apply = ::change,
                check = library::check,
            )
        )
    }

    private fun busyEditing(): Boolean {
        // A clean editor does not count as busy and may be replaced without a prompt.
        if (_state.value.editing?.dirty != true) return false
        _state.update { it.copy(focus = it.focus + 1) }
        return true
    }
}
