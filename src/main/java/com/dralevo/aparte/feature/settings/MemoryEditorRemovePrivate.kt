package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards to removePrivate(); arity 0, so it is invoked without arguments.
 */
internal class MemoryEditorRemovePrivate(presenter: Any) : FunctionReferenceImpl(0, presenter, MemoryPresenter::class.java, "removePrivate", "removePrivate()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as MemoryPresenter).removePrivate() }
}
