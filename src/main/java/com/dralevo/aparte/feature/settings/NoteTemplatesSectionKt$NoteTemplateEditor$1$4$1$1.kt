package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference; each call passes its text to the presenter's change() unchanged.
 */
internal class EditorChangeAction(
    presenter: NoteTemplatesPresenter,
) : FunctionReferenceImpl(1, presenter, NoteTemplatesPresenter::class.java, "change", "change(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(text: String) {
        (this.receiver as NoteTemplatesPresenter).change(text)
    }
}
