package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to save(), the same target as EditorSaveAction, on the captured presenter.
 */
internal class EditorPanelSaveAction(
    presenter: NoteTemplatesPresenter,
) : FunctionReferenceImpl(0, presenter, NoteTemplatesPresenter::class.java, "save", "save()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (this.receiver as NoteTemplatesPresenter).save()
}
