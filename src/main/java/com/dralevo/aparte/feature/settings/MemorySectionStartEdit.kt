package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards to startEdit(); arity 0 matches Function0, so it takes no arguments.
 */
internal class MemorySectionStartEdit(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "startEdit", "startEdit()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).startEdit() }
}
