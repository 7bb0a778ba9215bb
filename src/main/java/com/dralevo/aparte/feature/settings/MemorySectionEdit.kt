package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the text to edit(String); arity 1 matches Function1, one argument.
 */
internal class MemorySectionEdit(presenter: Any) : FunctionReferenceImpl(1, presenter, MemoryPresenter::class.java, "edit", "edit(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) { (this.receiver as MemoryPresenter).edit(p1) }
}
