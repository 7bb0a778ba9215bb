package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the presenter's keep(); each invoke calls it on the captured presenter.
 */
internal class DeleteSheetKeepAction(
    presenter: NoteTemplatesPresenter,
) : FunctionReferenceImpl(0, presenter, NoteTemplatesPresenter::class.java, "keep", "keep()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (this.receiver as NoteTemplatesPresenter).keep()
}
