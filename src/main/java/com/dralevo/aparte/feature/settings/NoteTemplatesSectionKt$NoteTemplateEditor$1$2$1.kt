package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the presenter's keepEditing(); each invoke calls it on the captured
 * presenter.
 */
internal class EditorKeepEditingAction(
    presenter: NoteTemplatesPresenter,
) : FunctionReferenceImpl(0, presenter, NoteTemplatesPresenter::class.java, "keepEditing", "keepEditing()V", 0),
    Function0<Unit> {
    override fun invoke(): Unit = (this.receiver as NoteTemplatesPresenter).keepEditing()
}
