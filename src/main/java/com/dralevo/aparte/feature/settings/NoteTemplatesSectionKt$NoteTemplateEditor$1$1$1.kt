package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the presenter's cancel(); each invoke calls it on the captured presenter.
 */
internal class EditorCancelAction(
    presenter: NoteTemplatesPresenter,
) : FunctionReferenceImpl(0, presenter, NoteTemplatesPresenter::class.java, "cancel", "cancel()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (this.receiver as NoteTemplatesPresenter).cancel()
}
