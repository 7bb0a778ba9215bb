package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference; each query string goes to the presenter's search() unchanged.
 */
internal class GroupSearchAction(
    presenter: NoteTemplatesPresenter,
) : FunctionReferenceImpl(1, presenter, NoteTemplatesPresenter::class.java, "search", "search(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(query: String) {
        (this.receiver as NoteTemplatesPresenter).search(query)
    }
}
