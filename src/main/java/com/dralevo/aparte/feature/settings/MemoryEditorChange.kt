package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes each new text to change(String); arity 1 matches Function1.
 */
internal class MemoryEditorChange(presenter: Any) : FunctionReferenceImpl(1, presenter, MemoryPresenter::class.java, "change", "change(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) { (this.receiver as MemoryPresenter).change(p1) }
}
