package com.dralevo.aparte.feature.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the toggle state to setEnabled(Boolean); arity 1 matches Function1.
 */
internal class MemorySectionEnabled(presenter: Any) : FunctionReferenceImpl(1, presenter, MemoryPresenter::class.java, "setEnabled", "setEnabled(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) { (this.receiver as MemoryPresenter).setEnabled(p1) }
}
