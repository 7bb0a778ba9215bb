package com.dralevo.aparte.feature.notes

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Commits the latest text of the line when the editor is disposed without having finished. */
class LineEditorDisposeEffect(
    private val doneDelegate: MutableState<Boolean>,
    private val handleDelegate: State<(EditEvent) -> Unit>,
    private val latestDelegate: State<String>
) : DisposableEffectResult {
    override fun dispose() {
        // While done is still false, the latest text is committed so unfinished edits are kept.
        if (!doneDelegate.value) {
            handleDelegate.value.invoke(EditEvent.Commit(latestDelegate.value))
        }
    }
}
