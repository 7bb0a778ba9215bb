package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to cancel(), the same target as EditorCancelAction, on the captured presenter.
 */
internal class EditorFieldCancelAction(
    presenter: NoteTemplatesPresenter,
) : FunctionReferenceImpl(0, presenter, NoteTemplatesPresenter::class.java, "cancel", "cancel()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (this.receiver as NoteTemplatesPresenter).cancel()
}
