package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards to discard(); arity 0 matches Function0, so it takes no arguments.
 */
internal class MemoryEditorDiscard(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "discard", "discard()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).discard() }
}
